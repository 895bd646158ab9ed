/*
 * Holds a port number, an address integer and an optional f14 string.
 */
package com.lorrotor.homgar.api.http.response

data class GetRecordDataResponse(
    val port: Int,
    val f14: String?,
    val addr: Int,
)
