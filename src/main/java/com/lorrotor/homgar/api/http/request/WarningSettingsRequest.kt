/*
 * Read-only request pairing sid, mid and param with a list of WarningTextBean alerts.
 */
package com.lorrotor.homgar.api.http.request

import com.lorrotor.homgar.bean.WarningTextBean

data class WarningSettingsRequest(
    val sid: String,
    val mid: String,
    val param: String,
    val alerts: java.util.ArrayList<WarningTextBean>
) {
}
