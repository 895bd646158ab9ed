/*
 * Holds a begin and end Long pair, and equality, hash and text form use both fields.
 */
package com.lorrotor.homgar.bean

data class EventListRecord(var begin: Long = 0L,var end: Long = 0L){
    override fun toString(): String {
        return "EventListRecord(begin=$begin, end=$end)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EventListRecord) return false

        if (begin != other.begin) return false
        if (end != other.end) return false

        return true
    }

    override fun hashCode(): Int {
        var result = begin.hashCode()
        result = 31 * result + end.hashCode()
        return result
    }
}
