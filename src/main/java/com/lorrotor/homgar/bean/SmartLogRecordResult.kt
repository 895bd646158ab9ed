/*
 * Immutable value holding four integers: aid, mid, addr and rt.
 */
package com.lorrotor.homgar.bean

data class SmartLogRecordResult(
    val aid: Int,
    val mid: Int,
    val addr: Int,
    val rt: Int
)
