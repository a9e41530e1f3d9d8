package com.motorola.ptt.schedule

import android.os.Looper
import com.motorola.ptt.MainApp
import com.motorola.ptt.database.AppDatabase
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * The application the schedule tests run in: MainApp's statics point at it, but none of MainApp's
 * start-up (dispatch, services) runs. Each test gets a fresh database.
 */
class ScheduleTestApp : MainApp() {
    override fun onCreate() {
        listOf("sInstance", "mContext").forEach {
            MainApp::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, this)
        }
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}

/**
 * A local HTTP server answering every request with one status and body, and keeping the requests
 * as "METHOD /path?query" with their bodies.
 */
class RecordingServer(var status: Int = 200, var body: String = "{}") : AutoCloseable {
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += "${exchange.requestMethod} ${exchange.requestURI}" to String(exchange.requestBody.readBytes())
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url get() = "http://127.0.0.1:${server.address.port}/"
    override fun close() = server.stop(0)
}
