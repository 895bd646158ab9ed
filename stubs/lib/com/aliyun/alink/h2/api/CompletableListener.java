/*
 * Plain stand-in for Aliyun IoT LinkKit's CompletableListener, written from the app's calls. The IoT cloud that commands the devices is not rebuilt
 * here; see LinkKit for what this stand-in does.
 */
package com.aliyun.alink.h2.api;

public interface CompletableListener<T> {
    void complete(T result);

    void completeExceptionally(Throwable throwable);
}
