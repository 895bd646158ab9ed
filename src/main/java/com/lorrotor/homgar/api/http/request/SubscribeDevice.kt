/*
 * Parcelable device name, mid and product key, each defaulting to an empty string.
 */
package com.lorrotor.homgar.api.http.request

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class SubscribeDevice(
    var deviceName: String = "",
    var mid: String = "",
    var productKey: String = ""
) : Parcelable
