/*
 * Reports update progress and result, both zero unless set, and progress also accepts null.
 */
package com.lorrotor.homgar.api.http.response

data class SoftUpdateResultResponse (
    var progress: Int? = 0,
    var result: Int = 0,
)
