/*
 * One entry of a DeleteSubRequest update list: param, sid and style.
 */
package com.lorrotor.homgar.api.http.request

data class DeleteRelation(
    val param: String,
    val sid: String,
    val style: String
)
