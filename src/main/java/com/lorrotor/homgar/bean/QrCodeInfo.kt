/*
 * Immutable value of four integers and one string, with equality, hashing and text output written
 * out over all five fields.
 */
package com.lorrotor.homgar.bean

data class QrCodeInfo(
    val m: Int,
    val o: Int,
    val t: Int,
    val a: Int,
    val v: String
) {
    override fun toString(): String {
        return "QrCodeInfo(m=$m, o=$o, t=$t, a=$a, v=$v)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QrCodeInfo) return false

        if (m != other.m) return false
        if (o != other.o) return false
        if (t != other.t) return false
        if (a != other.a) return false
        if (v != other.v) return false

        return true
    }

    /**
     * Folds the fields into the hash in declaration order with multiplier 31, so instances that
     * are equal under equals hash alike.
     */
    override fun hashCode(): Int {
        var result = m
        result = 31 * result + o
        result = 31 * result + t
        result = 31 * result + a
        result = 31 * result + v.hashCode()
        return result
    }
}
