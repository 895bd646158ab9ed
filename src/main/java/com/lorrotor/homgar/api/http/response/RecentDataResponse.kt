/*
 * Groups recent data entries under one mid, addr and port.
 */
package com.lorrotor.homgar.api.http.response

import java.util.ArrayList

data class RecentDataResponse(
    val mid: Long,
    val addr: Int,
    val port: Int,
    val data: ArrayList<RecentDataModel>
)
