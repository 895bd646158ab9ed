/*
 * Gives Gson the full generic type ArrayList<String> for deserializing.
 */
package com.lorrotor.homgar.api

import com.google.gson.reflect.TypeToken

class AllDeviceSortsType : TypeToken<ArrayList<String>>()
