package app.net

import app.text.Logger
import com.lorrotor.homgar.api.udp.UdpUtils
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Sends the phone's datagrams to devices joining the network: commands to one device, and the
 * network settings while a device looks for them (the broadcast codes to the broadcast address,
 * the settings frame to the multicast group). [stopped] set by the owner ends its sending.
 *
 * The multicast group is a setting, system property `homgar.udp.multicast` (default 239.1.1.1, an
 * administratively scoped group); the port is the device link's (UdpUtils.port).
 */
class CommandSender {
    @JvmField val tag = "USPSocketClient"
    @JvmField @Volatile var stopped = false
    private val socket = DatagramSocket().apply { broadcast = true }

    fun send(port: Int, address: String, data: ByteArray) {
        if (stopped || socket.isClosed) return
        try {
            socket.send(DatagramPacket(data, data.size, InetAddress.getByName(address), port))
        } catch (e: Exception) {
            Logger.logError(tag, e.toString())
        }
    }

    /**
     * Sends each code as one datagram: a code carries its value in its length (BroadcastDataCode),
     * so a listener that sees only the lengths reads the frame. Waits [PACKET_INTERVAL_MS] after
     * each; an interrupt ends the sending with InterruptedException.
     */
    fun send(codes: Array<ByteArray>, address: String, port: Int) {
        for (code in codes) {
            if (stopped) return
            send(port, address, code)
            Thread.sleep(PACKET_INTERVAL_MS)
        }
    }

    /** Sends the settings frame to the multicast group, then waits [PACKET_INTERVAL_MS]. */
    fun sendMulticast(data: ByteArray) {
        send(UdpUtils.port, System.getProperty("homgar.udp.multicast", "239.1.1.1")!!, data)
        Thread.sleep(PACKET_INTERVAL_MS)
    }

    fun close() = socket.close()

    private companion object {
        const val PACKET_INTERVAL_MS = 5L
    }
}
