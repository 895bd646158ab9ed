/*
 * Parcelable pair of time zone and country strings, both empty by default.
 */
package com.lorrotor.homgar.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class NetTimezone(
    var zone: String = "",
    var country: String = ""
) : Parcelable
