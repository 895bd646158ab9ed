/*
 * Plain stand-in for Aliyun IoT LinkKit's BaseInfo (which device this app signs in as), written from the app's calls. The IoT cloud that commands the devices is not rebuilt
 * here; see LinkKit for what this stand-in does.
 */
package com.aliyun.alink.dm.api;

public class BaseInfo {
    public String productKey;
    public String deviceName;
}
