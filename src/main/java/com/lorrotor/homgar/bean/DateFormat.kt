/*
 * Plain pairing of a numeric id with a format string; unlike its neighbours it is not Parcelable.
 */
package com.lorrotor.homgar.bean

data class DateFormat (var id:Int, var format:String)
