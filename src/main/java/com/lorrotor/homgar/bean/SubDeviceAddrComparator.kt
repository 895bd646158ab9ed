/*
 * Compares elements by their ModuleBean addr; any element that is not a ModuleBean throws
 * ClassCastException.
 */
package com.lorrotor.homgar.bean

import app.util.ListUtils
import java.util.Comparator

class SubDeviceAddrComparator<T> : Comparator<T> {
    override fun compare(o: T, o2: T): Int {
        return ListUtils.compareValues((o as ModuleBean).addr, (o2 as ModuleBean).addr)
    }
}
