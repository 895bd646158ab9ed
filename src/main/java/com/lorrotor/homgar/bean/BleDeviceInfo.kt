/*
 * Holds what the app knows about one Bluetooth LE device found while scanning: address, name,
 * signal strength, product codes, and pairing and connection state. Its did links it to stored
 * device records. appDevice looks that did up through Business as either a main device or a
 * sub-device, chosen by modCode, and flattens the record and its current status into an AppDevice.
 * The companion lookup builds the same AppDevice from a did alone, trying main devices before
 * sub-devices.
 */
package com.lorrotor.homgar.bean

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.constant.ProductModel
import java.util.ArrayList
import kotlin.math.abs

data class BleDeviceInfo(var bleDevice: BleDevice) {
    var mac: String? = null
    var name: String? = null
    /**
     * The first reading is stored as it is; later readings replace it only when they differ by at
     * least 8, with null counted as 0. With -60 stored, -65 is ignored (difference 5) while -70 is
     * kept (difference 10).
     */
    var rssi: Int? = null
        set(value) {
            if (field == null) {
                field = value
            } else {
                // Ignore small fluctuations of the signal strength
                if (abs((value ?: 0) - (field ?: 0)) >= 8) {
                    field = value
                }
            }
        }
    var pCode: Int? = null
    var modCode: Int? = null
    var stateVer: Int = 0
    var softwareVer: Int? = null
    var hardwareCode: Int? = null
    var phy: Int? = null

    var assignAddress: Int = 0

    var homeId: String? = null
    var recHomeId: String? = null
    var did: String? = null

    var allowPairing: Boolean = false
    var isConnected: Boolean = false
    var connectState: BleDeviceConnState = BleDeviceConnState.WAIT
    var isReset: Boolean = true

    var attributeList: ArrayList<DeviceAttribute>? = null

    /**
     * Returns null when did is unset or no stored record matches it. The branch is picked from
     * isMainDevice, so a did belonging to a main device is searched only among sub-devices if this
     * entry's modCode is not the main model. Main devices get addr 0 and an empty sid.
     */
    val appDevice: AppDevice? get() {
        val did = did ?: return null
        return if (isMainDevice) {
            val dr = Business.getMainDeviceByDid(did) ?: return null
            // The status string comes from the main device's stored state and stays null when none
            // is recorded.
            val status = Business.getMainStatus(dr.mid)

            AppDevice(
                did = dr.did,
                mid = dr.mid,
                addr = 0,
                sid = "",

                modelCode = dr.modelCode,
                pCode = dr.pcode,
                portNumber = dr.portNumber,
                statusParams = status?.state,
                param = dr.param,
                paramVersion = dr.paramVersion,
                attributeKv = dr.attributeKv,
                enable = dr.enabled,
            )
        } else {
            val sdr = Business.getBleSubDevice(did) ?: return null
            // Sub-device status is looked up by parent mid and addr; a missing mid is passed as an
            // empty string.
            val status = Business.getSubDeviceStatusParam(sdr.mid ?: "", sdr.addr)

            // A missing did or mid on the sub-device record becomes an empty string instead of
            // failing.
            AppDevice(
                did = sdr.did ?: "",
                mid = sdr.mid ?: "",
                addr = sdr.addr,
                sid = sdr.sid,

                modelCode = sdr.modelCode,
                pCode = sdr.pcode,
                portNumber = sdr.portNumber,
                statusParams = status,
                param = sdr.param,
                paramVersion = sdr.paramVersion,
                attributeKv = sdr.attributeKv,
                enable = sdr.enabled,
            )
        }
    }

    enum class BleDeviceConnState {
        WAIT,
        CONNECTING,
        AUTH,
        CONN,
        CONNECTED,
        PARAMS,
        STATE,
        SUC;
    }

    data class AppDevice(
        val did: String,
        val mid: String,
        val addr: Int,
        val sid: String,

        val modelCode: Int,
        val pCode: Int,
        val portNumber: Int?,

        val statusParams: String?,
        val param: String,
        val paramVersion: Long?,
        var attributeKv: ArrayList<DeviceAttribute>?,
        val enable: Int?
    )

    /**
     * False while modCode is still null.
     */
    val isMainDevice: Boolean
        get() = modCode == ProductModel.MAIN_DEVICE_MODEL.modelCode

    companion object {
        /**
         * A null or empty did yields null. Unlike appDevice, it ignores modCode: it tries the
         * main-device table first, falls back to BLE sub-devices, and returns null if neither
         * matches.
         */
        fun getAppDeviceByDid(did: String?): AppDevice? {
            did ?: return null
            if (did.isEmpty()) return null
            val mainDevice = Business.getMainDeviceByDid(did)
            return if (mainDevice != null) {
                val status = Business.getMainStatus(mainDevice.mid)
                AppDevice(
                    did = mainDevice.did,
                    mid = mainDevice.mid,
                    addr = 0,
                    sid = "",

                    modelCode = mainDevice.modelCode,
                    pCode = mainDevice.pcode,
                    portNumber = mainDevice.portNumber,
                    statusParams = status?.state,
                    param = mainDevice.param,
                    paramVersion = mainDevice.paramVersion,
                    attributeKv = mainDevice.attributeKv,
                    enable = mainDevice.enabled,
                )
            } else {
                val subDevice = Business.getBleSubDevice(did)
                if (subDevice != null) {
                    val status = Business.getSubDeviceStatusParam(subDevice.mid ?: "", subDevice.addr)
                    AppDevice(
                        did = subDevice.did ?: "",
                        mid = subDevice.mid ?: "",
                        addr = subDevice.addr,
                        sid = subDevice.sid,

                        modelCode = subDevice.modelCode,
                        pCode = subDevice.pcode,
                        portNumber = subDevice.portNumber,
                        statusParams = status,
                        param = subDevice.param,
                        paramVersion = subDevice.paramVersion,
                        attributeKv = subDevice.attributeKv,
                        enable = subDevice.enabled,
                    )
                } else null
            }
        }
    }
}
