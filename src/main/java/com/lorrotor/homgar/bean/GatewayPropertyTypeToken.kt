/*
 * Captures MainDevice.GatewayProperty as a Gson TypeToken for type-aware deserialisation.
 */
package com.lorrotor.homgar.bean

import com.google.gson.reflect.TypeToken

class GatewayPropertyTypeToken : TypeToken<MainDevice.GatewayProperty>()
