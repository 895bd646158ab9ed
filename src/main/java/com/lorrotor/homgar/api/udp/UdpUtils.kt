package com.lorrotor.homgar.api.udp

import app.text.Logger
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.Executors

/**
 * Sends the add-device session records as UDP datagrams. The address and port are settings:
 * system properties `homgar.udp.broadcast` (default the broadcast address 255.255.255.255) and
 * `homgar.udp.port` (default 18566, the port of the device link).
 */
object UdpUtils {

    private val TAG = UdpUtils::class.java.simpleName
    private val executor = Executors.newSingleThreadExecutor()

    /** Where the add-device datagrams go (setting homgar.udp.broadcast). */
    @JvmStatic
    val address: String
        get() = System.getProperty("homgar.udp.broadcast", "255.255.255.255")!!

    /** The device link's UDP port (setting homgar.udp.port). */
    @JvmStatic
    val port: Int
        get() = System.getProperty("homgar.udp.port", "18566")!!.toInt()

    /** Sends the message from a background thread, in the order of the calls. */
    fun sendUdpMessage(message: String) {
        executor.execute { sendUdpMessageDirect(message) }
    }

    /** Sends the message on the calling thread, which must not be the main thread. */
    @JvmStatic
    fun sendUdpMessageDirect(message: String) {
        try {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                val data = message.toByteArray(Charsets.UTF_8)
                socket.send(DatagramPacket(data, data.size, InetAddress.getByName(address), port))
            }
        } catch (e: IOException) {
            Logger.logError(TAG, "sendUdpMessage failed: ${e.message}")
        }
    }
}
