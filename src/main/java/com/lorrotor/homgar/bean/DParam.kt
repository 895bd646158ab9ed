package com.lorrotor.homgar.bean

/** One reported status value and the time it was taken. */
data class DParam(
    var value: String = "",
    var time: Long = 0L
)
