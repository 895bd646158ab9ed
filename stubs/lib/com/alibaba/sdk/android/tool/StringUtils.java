/*
 * Small working replacement for com.alibaba.sdk.android.tool.StringUtils (part of Aliyun's push
 * SDK), written from the app's calls.
 */
package com.alibaba.sdk.android.tool;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
