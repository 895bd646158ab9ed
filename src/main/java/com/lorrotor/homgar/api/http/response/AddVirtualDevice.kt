/*
 * Read-only response pairing a paramVer number with a virtual SubDevice.
 */
package com.lorrotor.homgar.api.http.response

import com.lorrotor.homgar.bean.SubDevice

data class AddVirtualDevice(
    val paramVer: Int,
    val virtualDevice: SubDevice
) {

}
