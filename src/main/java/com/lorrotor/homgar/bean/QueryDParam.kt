package com.lorrotor.homgar.bean

/** One status value of a device as the server reports it: its field id, value and time. */
data class QueryDParam(
    var id: String = "",
    var value: String? = null,
    var time: Long? = null
)
