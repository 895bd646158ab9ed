/*
 * Wraps a Bluetooth device and, once its GATT services are known, picks the service and
 * characteristic UUIDs to use for reading, writing, notifications and indications. A mode flag in
 * the companion object, shared by every instance, decides how initServiceAndChara chooses. In
 * distribution mode it records characteristics by their property bits alone. Otherwise it keeps
 * only the write and notify characteristics whose UUID strings match two fixed values. Callers set
 * or reset the mode before calling initServiceAndChara and read the UUID fields afterwards.
 */
package com.lorrotor.homgar.bean

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID
import app.text.Logger

class BleDevice(var bluetoothDevice: BluetoothDevice) {
    private val TAG: String = "BleDevice"

    /**
     * Each service and characteristic pair is filled only by initServiceAndChara and stays null
     * when nothing qualifies, and both halves of a pair always come from the same service.
     */
    var write_UUID_service: UUID? = null
    var write_UUID_chara: UUID? = null
    var notify_UUID_service: UUID? = null
    var notify_UUID_chara: UUID? = null
    var read_UUID_service: UUID? = null
    var read_UUID_chara: UUID? = null

    /**
     * Set only in distribution mode, because connect mode never touches these two fields.
     */
    var indicate_UUID_service: UUID? = null
    var indicate_UUID_chara: UUID? = null

    var writeCharacteristic: BluetoothGattCharacteristic? = null
    var readCharacteristic: BluetoothGattCharacteristic? = null
    var notifyCharacteristic: BluetoothGattCharacteristic? = null

    var rssi: Int? = null
    var phy: Int? = null

    /**
     * Compared against UUID.toString(), which yields lowercase hex, so these strings must stay
     * lowercase to ever match.
     */
    private var homgarWriteUUID: String = "4f68a301-b458-c812-9999-43686f75717a"
    private var homgarNotifyUUID: String = "4f68a302-b458-c812-9999-43686f75717a"

    var failData: ByteArray? = null

    var gatt: BluetoothGatt? = null

    /**
     * Takes the device from the connection so that both constructors leave bluetoothDevice set,
     * but only this constructor sets gatt.
     */
    constructor(gatt: BluetoothGatt) : this(gatt.device) {
        this.gatt = gatt
    }

    fun initServiceAndChara() {
        val tag = TAG
        val msg = "initServiceAndChara gatt:" + gatt
        Logger.logError(tag, msg)


        // gatt.services lists only services already discovered, so discovery must finish first,
        // and a null gatt or an empty list leaves every field unchanged.
        val supportedGattServices = gatt?.services
        if (supportedGattServices?.isNotEmpty() == true) {
            supportedGattServices.forEach { gattService ->
                gattService.characteristics.forEach { characteristic ->
                    if (bleDeviceMod == BLE_DEVICE_DISTRIBUTION) {
                        // In distribution mode every characteristic is recorded by its properties
                        val property = characteristic.properties
                        // These are independent bit tests, not else-ifs: properties 0x12 (READ
                        // 0x02 | NOTIFY 0x10) set both the read and notify pairs. Later matches
                        // overwrite earlier ones, so the last qualifying characteristic across all
                        // services wins.
                        if ((property and BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                            read_UUID_chara = characteristic.uuid
                            read_UUID_service = gattService.uuid
                            Logger.logError(
                                TAG,
                                bluetoothDevice.address + " read_chara=" + read_UUID_chara + "----read_service=" + read_UUID_service
                            )
                        }
                        if ((property and BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                            write_UUID_chara = characteristic.uuid
                            write_UUID_service = gattService.uuid
                            Logger.logError(
                                TAG,
                                bluetoothDevice.address + " write_chara=" + write_UUID_chara + "----write_service=" + write_UUID_service
                            )
                        }
                        // WRITE and WRITE_NO_RESPONSE share the write fields, so properties 0x0C
                        // trigger both branches, which store the same characteristic twice.
                        if ((property and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                            write_UUID_chara = characteristic.uuid
                            write_UUID_service = gattService.uuid
                            Logger.logError(
                                TAG,
                                bluetoothDevice.address + " write_chara=" + write_UUID_chara + "----write_service=" + write_UUID_service
                            )
                        }
                        if ((property and BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            notify_UUID_chara = characteristic.uuid
                            notify_UUID_service = gattService.uuid
                            Logger.logError(
                                TAG,
                                bluetoothDevice.address + " notify_chara=" + notify_UUID_chara + "----notify_service=" + notify_UUID_service
                            )
                        }
                        if ((property and BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                            indicate_UUID_chara = characteristic.uuid
                            indicate_UUID_service = gattService.uuid
                            Logger.logError(
                                TAG,
                                bluetoothDevice.address + " indicate_chara=" + indicate_UUID_chara + "----indicate_service=" + indicate_UUID_service
                            )
                        }
                    } else {
                        val property = characteristic.properties
                        // Needs both the no-response write bit and the exact UUID, so a
                        // characteristic with the right UUID but only PROPERTY_WRITE is skipped.
                        if ((property and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 && characteristic.uuid.toString() == homgarWriteUUID) {
                            write_UUID_chara = characteristic.uuid
                            write_UUID_service = gattService.uuid
                            Logger.logError(
                                TAG,
                                bluetoothDevice.address + " write_chara=" + write_UUID_chara + "----write_service=" + write_UUID_service
                            )
                        }
                        if ((property and BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 && characteristic.uuid.toString() == homgarNotifyUUID) {
                            notify_UUID_chara = characteristic.uuid
                            notify_UUID_service = gattService.uuid
                            Logger.logError(
                                TAG,
                                bluetoothDevice.address + " notify_chara=" + notify_UUID_chara + "----notify_service=" + notify_UUID_service
                            )
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Process-wide and defaults to connect mode, so it carries over to later devices until
         * resetMode or a direct assignment changes it.
         */
        var bleDeviceMod = BLE_DEVICE_CONNECT

        fun resetMode() {
            bleDeviceMod = BLE_DEVICE_CONNECT
        }

        const val BLE_DEVICE_CONNECT: Int = 0
        const val BLE_DEVICE_DISTRIBUTION: Int = 1 // 配网
    }
}
