/*
 * Holds one enum option: an integer value with lang and param strings.
 */
package com.lorrotor.homgar.api.http.response

data class RecDeviceDpSpecEnum(
    val lang: String,
    val param: String,
    val value: Int,
)
