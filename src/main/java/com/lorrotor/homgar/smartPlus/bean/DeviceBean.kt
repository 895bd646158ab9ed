package com.lorrotor.homgar.smartPlus.bean

import org.json.JSONObject

/**
 * A main device found while adding devices, from a type-17 discovery packet (UDP through
 * DeviceNetworkPresenter, or a BLE notification through BleManager).
 *
 * The tree holds no layout of that packet, so this reads the one announcement format the app
 * documents for found devices (see presenter/AddGatewayPresenter): after the type byte 17 comes
 * the UTF-8 JSON object {iotId, model, bleMac, wifiMac, ble, port, unbound}. Only what the callers
 * read is taken. The sender's address and id are filled in by the receiver.
 *
 * The callers read some values under a second name (key and deviceId for iotId, deviceInfo and
 * modelName for model, mac for wifiMac, useDoubleDash for unbound); each holds the same value.
 */
class DeviceBean(
    @JvmField val iotId: String,
    @JvmField val model: String,
    @JvmField val bleMac: String,
    @JvmField val wifiMac: String,
    @JvmField val isBle: Boolean,
    @JvmField val port: Int,
    @JvmField val unbound: Boolean
) {
    @JvmField var address: String = ""
    @JvmField var id: String = ""
    @JvmField var found = false

    @JvmField val key = iotId
    @JvmField val deviceId = iotId
    @JvmField val deviceInfo = model
    @JvmField val modelName = model
    @JvmField val mac = wifiMac
    @JvmField val useDoubleDash = unbound
    val type: String get() = model

    override fun toString(): String =
        "DeviceBean(iotId=$iotId, model=$model, address=$address, port=$port, bleMac=$bleMac, wifiMac=$wifiMac, isBle=$isBle, unbound=$unbound)"

    object Parser {
        /** Null when the packet is not type 17 or its body is no JSON object with an iotId. */
        @JvmStatic
        fun parse(bytes: ByteArray): DeviceBean? {
            if (bytes.isEmpty() || bytes[0].toInt() != TYPE_FOUND) return null
            val json = try {
                JSONObject(String(bytes, 1, bytes.size - 1, Charsets.UTF_8))
            } catch (e: Exception) {
                return null
            }
            val iotId = json.optString("iotId")
            if (iotId.isEmpty()) return null
            return DeviceBean(
                iotId,
                json.optString("model"),
                json.optString("bleMac"),
                json.optString("wifiMac"),
                json.optBoolean("ble"),
                json.optInt("port"),
                json.optBoolean("unbound")
            )
        }
    }

    companion object {
        const val TYPE_FOUND = 17

        @JvmStatic
        fun parse(bytes: ByteArray): DeviceBean? = Parser.parse(bytes)
    }
}
