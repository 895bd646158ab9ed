/*
 * Holds a scene's id, name, flags, mutable enable and open ints, and nullable condition and action
 * lists.
 */
package com.lorrotor.homgar.api.http.response

data class SmartSceneQueryResponse(
    val id: Int,
    val sceneName: String,
    val sceneFlags: String,
    var enable: Int,
    var open: Int,
    val conditions: java.util.ArrayList<SmartSceneSubInfo>?,
    val actions: java.util.ArrayList<SmartSceneSubInfo>?,
)
