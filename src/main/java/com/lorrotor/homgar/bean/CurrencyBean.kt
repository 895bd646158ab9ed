/*
 * Parcelable currency entry; isSelected sits outside the constructor, so equals and parceling
 * ignore it.
 */
package com.lorrotor.homgar.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CurrencyBean(val code: Int, val name: String) : Parcelable {
    var isSelected = false
}
