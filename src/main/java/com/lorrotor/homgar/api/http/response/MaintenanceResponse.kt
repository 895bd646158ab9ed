/*
 * Maintenance period with texts by lang; ts, declared in the body, is outside equals.
 */
package com.lorrotor.homgar.api.http.response

data class MaintenanceResponse(
    val beginTime: Long,
    val endTime: Long,
    val langs: ArrayList<MaintenanceLang>
) {
    var ts = 0L
}
