/*
 * Compares Home objects for sorting by their numeric hid.
 */
package com.lorrotor.homgar.api

import com.lorrotor.homgar.bean.Home

import java.util.Comparator

/**
 * 按hid由小到大排序
 */
class HomeIdComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        // Both arguments must be Home; any other type throws ClassCastException.
        val f = first as Home
        val s = second as Home
        // Long comparison orders numerically, so hid 9 sorts before 10.
        return compareValues(f.hid.toLong(), s.hid.toLong())
    }
}
