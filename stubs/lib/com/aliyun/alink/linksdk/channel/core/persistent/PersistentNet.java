/*
 * Plain stand-in for Aliyun IoT LinkKit's PersistentNet: there is no broker here to reconnect to, written from the app's calls. The IoT cloud that commands the devices is not rebuilt
 * here; see LinkKit for what this stand-in does.
 */
package com.aliyun.alink.linksdk.channel.core.persistent;

public final class PersistentNet {
    private static final PersistentNet INSTANCE = new PersistentNet();

    public static PersistentNet getInstance() {
        return INSTANCE;
    }

    public void reconnect() {
    }
}
