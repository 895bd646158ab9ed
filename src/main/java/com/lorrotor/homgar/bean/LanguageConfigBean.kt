/*
 * Immutable bean of three Int settings whose defaults are 1, 1 and 3.
 */
package com.lorrotor.homgar.bean

data class LanguageConfigBean(
    val apm: Int = 1,
    val space: Int = 1,
    val pwdl: Int = 3,
)
