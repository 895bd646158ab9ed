/*
 * Holds a message's method, id, params and version as one mutable record.
 */
package com.lorrotor.homgar.service.aliLinkkit

import annotations.NoArg

@NoArg
data class AliMqttMsg(
    var method: String,
    var id: String,
    var params: Params,
    var version: String
)
