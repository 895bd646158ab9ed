/*
 * Wraps a single string parameter, nested as the params of AliMqttMsg.
 */
package com.lorrotor.homgar.service.aliLinkkit

import annotations.NoArg

@NoArg
data class Params(var param: String)
