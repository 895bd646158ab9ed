/*
 * Pairs a scanned Bluetooth device with the mid and addr it is linked to, and carries progress
 * state for setting it up: gateway binding, Wi-Fi credentials, water readings, and an error code
 * and message. The name and sid getters look the device up through Business. They treat addr 0 as
 * the main device and any other addr as a sub-device of that mid.
 */
package com.lorrotor.homgar.bean

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.constant.ProductModel

data class BleAutoDeviceBean(
    val bleDeviceInfo: BleDeviceInfo,
    var mid: String = "",
    var addr: Int = 0
) {

    var isAddGateway = false
    var gatewayMid = ""
    var isAlreadyReadWater = false
    var errorCode: Int? = null
    var errorMsg: String = ""
    var wifiSsid = ""
    var wifiPwd = ""
    var isWaitReportWater = true

    /**
     * Returns an empty string when mid is empty or when Business finds no matching device.
     */
    fun getDeviceName(): String {
        return if (mid.isNotEmpty()) {
            if (addr == 0) {
                Business.getMainDevice(mid)?.name ?: ""
            } else {
                Business.getSubDevice(mid, addr)?.displayName ?: ""
            }
        } else {
            ""
        }
    }

    fun getSubDeviceSid(): String {
        return Business.getSubDevice(mid, addr)?.sid ?: ""
    }

    val isGateWay: Boolean get() {
        return bleDeviceInfo.name == "homgar_ble"
    }

    /**
     * 直连网关
     */
    val isDirectGateWay: Boolean get() {
        return bleDeviceInfo.modCode == ProductModel.DIRECT_GATEWAY.modelCode
    }

    override fun toString(): String {
        return "BleAutoDeviceBean(bleDeviceInfo=$bleDeviceInfo, mid=$mid, addr=$addr)"
    }

    /**
     * Only bleDeviceInfo, mid and addr are compared. The mutable progress fields declared in the
     * body are ignored, as they are by hashCode and toString.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BleAutoDeviceBean) return false

        if (bleDeviceInfo != other.bleDeviceInfo) return false
        if (mid != other.mid) return false
        if (addr != other.addr) return false

        return true
    }

    override fun hashCode(): Int {
        var result = bleDeviceInfo.hashCode()
        result = 31 * result + mid.hashCode()
        result = 31 * result + addr
        return result
    }

}
