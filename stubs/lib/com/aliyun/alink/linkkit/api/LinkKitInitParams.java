/*
 * Plain stand-in for Aliyun IoT LinkKit's LinkKitInitParams, written from the app's calls. The IoT cloud that commands the devices is not rebuilt
 * here; see LinkKit for what this stand-in does.
 */
package com.aliyun.alink.linkkit.api;

import com.aliyun.alink.dm.api.DeviceInfo;

import java.util.Map;

public class LinkKitInitParams {
    public DeviceInfo deviceInfo;
    public Map<String, Object> propertyValues;
    public IoTMqttClientConfig mqttClientConfig;
}
