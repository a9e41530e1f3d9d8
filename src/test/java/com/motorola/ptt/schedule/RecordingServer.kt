/*
 * Tests point the app at url, may change status and body between requests, and read requests
 * afterwards; each request to any path gets the values current when it arrives.
 */
package com.motorola.ptt.schedule

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A local HTTP server answering every request with one status and body, and keeping the requests
 * as "METHOD /path?query" with their bodies.
 */
class RecordingServer(var status: Int = 200, var body: String = "{}") : AutoCloseable {
    /**
     * Copy-on-write because the server's own thread appends while the test thread reads.
     */
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += "${exchange.requestMethod} ${exchange.requestURI}" to String(exchange.requestBody.readBytes())
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The declared length is the byte count of the encoded body, not its character count.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url get() = "http://127.0.0.1:${server.address.port}/"
    override fun close() = server.stop(0)
}
