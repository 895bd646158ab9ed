/*
 * Per-language display options; isSelected sits outside the constructor, so equals and copy ignore
 * it.
 */
package com.lorrotor.homgar.bean

data class LanguageBean(
 val code: String = "zh-CN",
 val name: String = "简体中文",
 val apm: Int = 1,
 val space: Int = 1,
 val pwdl: Int = 3,
) {
 val needSpace: Boolean
  get() = space == 1
 val isApmStart: Boolean
  get() = apm == 0
 var isSelected: Boolean = false
}
