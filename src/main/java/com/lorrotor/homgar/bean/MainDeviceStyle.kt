/*
 * Immutable value pairing a mid string with a style string.
 */
package com.lorrotor.homgar.bean

data class MainDeviceStyle(val mid: String, val style: String)
