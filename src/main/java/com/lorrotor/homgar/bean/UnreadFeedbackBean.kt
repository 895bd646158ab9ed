/*
 * Pairs a feedback id with a time value as a plain data holder.
 */
package com.lorrotor.homgar.bean

data class UnreadFeedbackBean(
    var feedbackId: Long,
    var time: Long
) {
    override fun toString(): String = "UnreadFeedbackBean(feedbackId=$feedbackId, time=$time)"
}
