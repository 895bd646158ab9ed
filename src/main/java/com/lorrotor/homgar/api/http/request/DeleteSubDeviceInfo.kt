/*
 * Pairs a DeleteSubRequest with a list of SubDevice results.
 */
package com.lorrotor.homgar.api.http.request

import com.lorrotor.homgar.bean.SubDevice

data class DeleteSubDeviceInfo(
    val request: DeleteSubRequest,
    val resultSubDevices: ArrayList<SubDevice>
)
