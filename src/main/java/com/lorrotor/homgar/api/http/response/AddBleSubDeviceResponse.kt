/*
 * Response holding a SubDevice and a homeVersion that defaults to -1.
 */
package com.lorrotor.homgar.api.http.response

import com.lorrotor.homgar.bean.SubDevice

data class AddBleSubDeviceResponse(
    var homeVersion: Long = -1L,
    var device: SubDevice
) {}
