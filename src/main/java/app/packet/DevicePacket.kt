package app.packet

/** One datagram a device sent while joining the network: its bytes, and the address and port it came from. */
class DevicePacket(@JvmField val payload: ByteArray, @JvmField val address: String, @JvmField val id: Int)
