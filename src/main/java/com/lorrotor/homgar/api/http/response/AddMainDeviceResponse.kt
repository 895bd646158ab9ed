/*
 * Response with a required MainDevice and a homeVersion defaulting to -1.
 */
package com.lorrotor.homgar.api.http.response

import com.lorrotor.homgar.bean.MainDevice

data class AddMainDeviceResponse(
    var homeVersion: Long = -1,
    var device: MainDevice
) {}
