/*
 * Parcelable device and push fields, each defaulting to empty or zero, so it can be built without
 * arguments.
 */
package com.lorrotor.homgar.api.http.request

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class SubUserInfo(
    var deviceName: String = "",
    var deviceType: Int = 0,
    var notice: Int = 0,
    var productKey: String = "",
    var pushId: String = ""
) : Parcelable
