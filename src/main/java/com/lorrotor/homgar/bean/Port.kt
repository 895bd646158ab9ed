package com.lorrotor.homgar.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Module: Bean
 * Filename: Port
 */
@Parcelize
data class Port(
    val port: Int,

    val name: String,

    val type: String
): Parcelable
