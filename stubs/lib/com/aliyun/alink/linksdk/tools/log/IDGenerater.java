/*
 * Plain stand-in for Aliyun IoT LinkKit's IDGenerater (message ids, counting up), written from the app's calls. The IoT cloud that commands the devices is not rebuilt
 * here; see LinkKit for what this stand-in does.
 */
package com.aliyun.alink.linksdk.tools.log;

import java.util.concurrent.atomic.AtomicInteger;

public final class IDGenerater {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private IDGenerater() {
    }

    public static int generateId() {
        return NEXT_ID.incrementAndGet();
    }
}
