/*
 * Holds a response's integer code, Data payload, message and long ts.
 */
package com.lorrotor.homgar.api.http.response

data class GetBindInfoResponse(val code: Int, val data: Data, val msg: String, val ts: Long)
