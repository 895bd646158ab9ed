package com.lorrotor.homgar.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Module: Bean
 * Filename: ProductColumn
 */
@Parcelize
data class ProductColumn(
    val code: Int,

    val name: String,

    val param: String,

    val id: String,

    val parentId: String,

    var hasProduct: Boolean = false
) : Parcelable
