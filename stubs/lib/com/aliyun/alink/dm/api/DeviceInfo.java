/*
 * Plain stand-in for Aliyun IoT LinkKit's DeviceInfo, written from the app's calls. The IoT cloud that commands the devices is not rebuilt
 * here; see LinkKit for what this stand-in does.
 */
package com.aliyun.alink.dm.api;

public class DeviceInfo extends BaseInfo {
    public String deviceSecret;
}
