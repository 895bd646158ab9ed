/*
 * Plain stand-in for Aliyun IoT LinkKit's MqttConfigure, written from the app's calls. The IoT
 * cloud that commands the devices is not rebuilt here, so there is no connection to configure;
 * see LinkKit for what this stand-in does.
 */
package com.aliyun.alink.linksdk.channel.core.persistent.mqtt;

public final class MqttConfigure {
    public static boolean automaticReconnect = true;

    private MqttConfigure() {
    }

    public static void setKeepAliveInterval(int seconds) {
    }
}
