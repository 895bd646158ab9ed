/*
 * Pairs an output port with an irrigation duration and water amount.
 */
package com.lorrotor.homgar.bean

data class BleIrrigationModeBean(
    val port: Int,
    val duration: Int,
    val water: Int
)
