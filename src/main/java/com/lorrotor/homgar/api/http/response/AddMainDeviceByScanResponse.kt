/*
 * Response where device, did and homeVersion may be null; countdown defaults to zero.
 */
package com.lorrotor.homgar.api.http.response

import com.lorrotor.homgar.bean.MainDevice

data class AddMainDeviceByScanResponse(
    var countdown: Int = 0,
    var homeVersion: Long? = -1,
    var did: String? = null,
    var device: MainDevice?
) {}
