/*
 * Language name and code; isSelected is excluded from equals and copy.
 */
package com.lorrotor.homgar.bean

data class Language(
    var name: String = "",
    var code: String = "",
) {

    var isSelected: Boolean = false
}
