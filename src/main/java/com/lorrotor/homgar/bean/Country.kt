/*
 * Parcelable country record of area name, codes and pinyin; the no-arg constructor sets every
 * field to an empty string.
 */
package com.lorrotor.homgar.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Country(var areaName: String, var code: String, var domainAbbreviation: String, var isoCode: String, var pinyin: String) : Parcelable {
    constructor() : this("", "", "", "", "")
}
