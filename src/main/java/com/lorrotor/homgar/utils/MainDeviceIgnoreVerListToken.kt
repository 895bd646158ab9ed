/*
 * Captures the generic type ArrayList<DeviceIgnoreVer> so Gson can deserialize the stored ignore
 * list.
 */
package com.lorrotor.homgar.utils

import com.google.gson.reflect.TypeToken

class MainDeviceIgnoreVerListToken:TypeToken<ArrayList<VersionUtils.DeviceIgnoreVer>>()
