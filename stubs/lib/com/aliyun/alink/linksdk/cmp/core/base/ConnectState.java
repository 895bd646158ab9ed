/*
 * Plain stand-in for Aliyun IoT LinkKit's ConnectState, written from the app's calls. The IoT cloud that commands the devices is not rebuilt
 * here; see LinkKit for what this stand-in does.
 */
package com.aliyun.alink.linksdk.cmp.core.base;

public enum ConnectState {
    CONNECTING, CONNECTED, CONNECTFAIL, DISCONNECTED
}
