/*
 * A daemon thread answers each UDP request with a server reply built in the request's own buffer,
 * and closing the socket ends the thread. silentHost reserves a loopback port and frees it at
 * once, so requests sent there get no reply.
 */
package com.motorola.ptt.schedule

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

/**
 * A local SNTP server (RFC 4330) on a free loopback UDP port whose clock runs `offset` ms ahead of
 * this machine's.
 */
class SntpResponder(private val offset: Long) : AutoCloseable {
    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
    val host get() = "localhost:${socket.localPort}"

    init {
        thread(isDaemon = true) {
            val buffer = ByteArray(48)
            while (!socket.isClosed) {
                val request = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(request)
                } catch (closed: java.io.IOException) {
                    break
                }
                // The client's transmit timestamp, bytes 40 to 47, becomes the reply's originate
                // timestamp, bytes 24 to 31, which the client matches against its request.
                buffer.copyInto(buffer, 24, 40, 48)
                buffer[0] = 0x1C // version 3, mode 4 (server)
                buffer[1] = 1 // stratum 1
                // Adds the milliseconds from the NTP epoch, 1900, to the Unix epoch, 1970.
                val now = System.currentTimeMillis() + offset + 2_208_988_800_000L
                for (start in intArrayOf(32, 40)) {
                    val seconds = now / 1000
                    // The leftover milliseconds are scaled to units of 1/2^32 s: 500 ms gives
                    // 0x80000000.
                    val fraction = (now % 1000) * 0x100000000L / 1000
                    for (i in 0..3) {
                        buffer[start + i] = (seconds shr (24 - 8 * i)).toByte()
                        buffer[start + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
                    }
                }
                socket.send(DatagramPacket(buffer, buffer.size, request.socketAddress))
            }
        }
    }

    override fun close() = socket.close()

    companion object {
        /** A loopback port nobody answers on. */
        val silentHost get() = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { "localhost:${it.localPort}" }
    }
}
