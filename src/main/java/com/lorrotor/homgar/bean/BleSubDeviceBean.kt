/*
 * Minimal identity of a BLE sub-device: MAC, model code and did.
 */
package com.lorrotor.homgar.bean

data class BleSubDeviceBean(
    val mac: String?,
    val modelCode: Int,
    val did: String
)
