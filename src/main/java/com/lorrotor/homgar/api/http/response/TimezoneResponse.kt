/*
 * Parcelable holder pairing a version string with a list of NetTimezone entries.
 */
package com.lorrotor.homgar.api.http.response

import android.os.Parcelable
import com.lorrotor.homgar.bean.NetTimezone
import kotlinx.parcelize.Parcelize

@Parcelize
data class TimezoneResponse(
    var version: String = "",
    var zone: ArrayList<NetTimezone>? = ArrayList(),
) : Parcelable
