/*
 * Groups hid values, SubscribeDevice lists to subscribe and unsubscribe, and SubUserInfo into one
 * request.
 */
package com.lorrotor.homgar.api.http.request

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcelable code from these constructor properties.
 */
@Parcelize
data class SubscribeRequest(
    var hid: String = "",
    var hidList: ArrayList<String> = arrayListOf(),
    var subscribe: ArrayList<SubscribeDevice> = arrayListOf(),
    var unsubscribe: ArrayList<SubscribeDevice> = arrayListOf(),
    var userInfo: SubUserInfo = SubUserInfo()
) : Parcelable {}
