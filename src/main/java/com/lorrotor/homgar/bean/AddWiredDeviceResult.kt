/*
 * Holds two optional integers, a result and an error code, either possibly null.
 */
package com.lorrotor.homgar.bean

data class AddWiredDeviceResult(
    val result: Int?,
    val errCode: Int?
)
