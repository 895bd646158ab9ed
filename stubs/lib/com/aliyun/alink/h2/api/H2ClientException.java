/*
 * Plain stand-in for Aliyun IoT LinkKit's H2ClientException, written from the app's calls. The IoT cloud that commands the devices is not rebuilt
 * here; see LinkKit for what this stand-in does.
 */
package com.aliyun.alink.h2.api;

public class H2ClientException extends Exception {
    public H2ClientException(String message) {
        super(message);
    }
}
