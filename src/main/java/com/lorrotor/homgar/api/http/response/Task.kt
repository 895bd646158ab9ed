/*
 * Holds an MID and softVer string pair, both defaulting to empty, kept by @Keep.
 */
package com.lorrotor.homgar.api.http.response

import androidx.annotation.Keep

@Keep
data class Task(var MID: String = "", var softVer: String = "")
