package app.udp

import android.content.Context
import app.packet.DevicePacket
import app.text.Logger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketTimeoutException

/**
 * The phone's UDP port that devices answer to while they join the network. The constructor binds
 * [port] and throws when it is taken, so the caller can try the next one. [receive] waits up to a
 * second for one datagram.
 */
class UdpSocketServer(context: Context, port: Int) {
    @JvmField val tag = "UDPSocketServer"
    private val socket = DatagramSocket(port).apply { soTimeout = RECEIVE_TIMEOUT_MS }

    /** The next datagram, or null when none came within the timeout or the port is closed. */
    fun receive(): DevicePacket? {
        if (socket.isClosed) return null
        val buffer = ByteArray(BUFFER_SIZE)
        val packet = DatagramPacket(buffer, buffer.size)
        return try {
            socket.receive(packet)
            DevicePacket(packet.data.copyOfRange(0, packet.length), packet.address.hostAddress ?: "", packet.port)
        } catch (e: SocketTimeoutException) {
            null
        } catch (e: Exception) {
            Logger.logError(tag, e.toString())
            null
        }
    }

    fun stop() = socket.close()

    fun close() = stop()

    private companion object {
        const val RECEIVE_TIMEOUT_MS = 1000
        const val BUFFER_SIZE = 1024
    }
}
