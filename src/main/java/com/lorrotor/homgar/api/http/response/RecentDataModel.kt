/*
 * Holds one recent data entry: a flag, plus an optional parameter string and timestamp.
 */
package com.lorrotor.homgar.api.http.response

data class RecentDataModel(
    val flag: Int,
    val param: String?,
    val timestamp: Long?,
)
