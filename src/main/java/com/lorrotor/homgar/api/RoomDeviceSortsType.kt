/*
 * Type token letting Gson deserialize a JSON array into ArrayList<String>.
 */
package com.lorrotor.homgar.api

import com.google.gson.reflect.TypeToken

class RoomDeviceSortsType : TypeToken<ArrayList<String>>()
