/*
 * Delete request keyed by mid and sid; its updateList may be null.
 */
package com.lorrotor.homgar.api.http.request

data class DeleteSubRequest(
    var mid: String,
    var sid: String,
    var updateList: ArrayList<DeleteRelation>?
)
