package com.lorrotor.homgar.api.http.response

/**
 * Only endpoint and identity are nullable; specs is always required.
 */
data class RecDeviceDpModel(
    val dpCode: Int,
    val dpFlags: Int,
    val dpId: Int,
    val dpPort: Int,
    val dpType: Int,
    val endpoint: Int?,
    val identity: String?,
    val require: Int,
    val specs: RecDeviceDpSpec
)
