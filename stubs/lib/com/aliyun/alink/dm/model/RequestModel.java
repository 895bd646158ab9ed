/*
 * Plain stand-in for Aliyun IoT LinkKit's RequestModel (an Alink request; toString gives its JSON), written from the app's calls. The IoT cloud that commands the devices is not rebuilt
 * here; see LinkKit for what this stand-in does.
 */
package com.aliyun.alink.dm.model;

import com.alibaba.fastjson.JSONObject;

public class RequestModel<T> {
    public String id;
    public String version;
    public String method;
    public T params;

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("version", version);
        json.put("method", method);
        json.put("params", params);
        return json.toJSONString();
    }
}
