package com.motorola.ptt.subscription

import com.motorola.ptt.MainApp
import com.motorola.ptt.accounts.AccountOverrides
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * The application the sign-in tests run in: MainApp's statics point at it in simple login mode,
 * the servers are those of the development environment, and none of MainApp's start-up runs.
 */
class CoreTestApp : MainApp() {
    override fun onCreate() {
        listOf("sInstance", "mContext").forEach {
            MainApp::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, this)
        }
        sManifestPackage = "com.motorola.mototalk"
        AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT
    }
}

/**
 * Stands in for the development servers on localhost:8080: answers every POST with one XML body
 * and keeps the paths and bodies it got.
 */
class XmlServer(var status: Int = 200, var body: String = "") : AutoCloseable {
    val requests = mutableListOf<Pair<String, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 8080), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestURI.path to String(exchange.requestBody.readBytes())
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    override fun close() = server.stop(0)
}
