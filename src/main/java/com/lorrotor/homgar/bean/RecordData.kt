/*
 * One sample: a time key, either raw or in minutes, and its value.
 */
package com.lorrotor.homgar.bean

data class RecordData(var time: Long = 0, var value: Float = 0f)
