/*
 * Describes one scene condition or action, where only code is required and the others may be null.
 */
package com.lorrotor.homgar.api.http.response

data class SmartSceneSubInfo(
    val modelCode: Int?,
    val code: Int,
    val value1: String?,
    val mid: Int?,
    val addr: Int?,
)
