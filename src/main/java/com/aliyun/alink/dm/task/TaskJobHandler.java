/*
 * Builds the device's job-related MQTT topics from the product key and device name, subscribes to
 * the notify and reply topics at boot, and publishes task get and progress update requests. Each
 * topic is rebuilt from the current BaseInfo on every call rather than cached. Outgoing messages
 * share one shape: a RequestModel holding the JSON params, a fresh id from IDGenerater, version
 * "1.0" and a method name, serialized with toString into the publish payload. The reply topics
 * subscribed in TaskBootsUp pair with the get and update topics used for publishing.
 */
package com.aliyun.alink.dm.task;

import app.dialog.MiscUtils;
import app.device.CommonUtils;
import app.helpers.AppUtils;
import app.ui.adapter.ViewUtilsKt;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.dm.api.BaseInfo;
import com.aliyun.alink.dm.api.ITask;
import com.aliyun.alink.dm.model.RequestModel;
import com.aliyun.alink.linksdk.cmp.api.ConnectSDK;
import com.aliyun.alink.linksdk.cmp.connect.channel.MqttPublishRequest;
import com.aliyun.alink.linksdk.cmp.connect.channel.MqttSubscribeRequest;
import com.aliyun.alink.linksdk.cmp.core.base.ARequest;
import com.aliyun.alink.linksdk.cmp.core.base.AResponse;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectNotifyListener;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSendListener;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSubscribeListener;
import com.aliyun.alink.linksdk.tools.AError;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.linksdk.tools.log.IDGenerater;

public class TaskJobHandler implements ITask {

    /**
     * Used by subscribeTopic as a guard: while it is non-null, subscribeTopic refuses every
     * subscription.
     */
    private IConnectNotifyListener notifyListener;
    /**
     * Read and auto-unboxed in the subscribe success callback, so it must not be set to null;
     * false suppresses only the success log, not the failure warning.
     */
    public Boolean logEnabled = Boolean.TRUE;

    /**
     * The builder holds "/sys/", the product key and a slash before the device name and suffix are
     * added, so product "pk" and device "d1" give "/sys/pk/d1/thing/job/notify".
     */
    private String buildNotifyTopic() {
        BaseInfo baseInfo = com.aliyun.alink.dm.f.a_2.a().d();
        StringBuilder builder = AppUtils.newBuilderWith("/sys/").append(baseInfo.productKey).append("/");
        return MiscUtils.appendTwo(builder, baseInfo.deviceName, "/thing/job/notify");
    }

    /**
     * Same layout as the notify topic, ending in "/thing/job/get_reply".
     */
    private String buildGetReplyTopic() {
        BaseInfo baseInfo = com.aliyun.alink.dm.f.a_2.a().d();
        StringBuilder builder = AppUtils.newBuilderWith("/sys/").append(baseInfo.productKey).append("/");
        return MiscUtils.appendTwo(builder, baseInfo.deviceName, "/thing/job/get_reply");
    }

    /**
     * Same layout, ending in "/thing/job/update_reply".
     */
    private String buildUpdateReplyTopic() {
        BaseInfo baseInfo = com.aliyun.alink.dm.f.a_2.a().d();
        StringBuilder builder = AppUtils.newBuilderWith("/sys/").append(baseInfo.productKey).append("/");
        return MiscUtils.appendTwo(builder, baseInfo.deviceName, "/thing/job/update_reply");
    }

    /**
     * Outbound topic for task get requests, ending in "/thing/job/get".
     */
    private String buildGetTopic() {
        BaseInfo baseInfo = com.aliyun.alink.dm.f.a_2.a().d();
        StringBuilder builder = AppUtils.newBuilderWith("/sys/").append(baseInfo.productKey).append("/");
        return MiscUtils.appendTwo(builder, baseInfo.deviceName, "/thing/job/get");
    }

    /**
     * Outbound topic for progress updates, ending in "/thing/job/update".
     */
    private String buildUpdateTopic() {
        BaseInfo baseInfo = com.aliyun.alink.dm.f.a_2.a().d();
        StringBuilder builder = AppUtils.newBuilderWith("/sys/").append(baseInfo.productKey).append("/");
        return MiscUtils.appendTwo(builder, baseInfo.deviceName, "/thing/job/update");
    }

    /**
     * Each subscription completes asynchronously and its outcome is only logged; subscribeTopic's
     * return value is ignored, so this reports TRUE even when a subscription is refused or later
     * fails.
     */
    @Override
    public Boolean TaskBootsUp() {
        subscribeTopic(buildNotifyTopic());
        subscribeTopic(buildGetReplyTopic());
        subscribeTopic(buildUpdateReplyTopic());
        return Boolean.TRUE;
    }

    @Override
    public void TaskUpdateProgress(ITask.TaskDesc desc) {
        RequestModel requestModel = new RequestModel();
        JSONObject jsonObject = new JSONObject();
        // A missing task id drops the update silently: nothing is published and no callback runs.
        if (desc.getTaskId() == null) {
            return;
        }
        // A failure while filling the JSON is only logged; the request is still published with
        // whatever fields were set before it.
        try {
            jsonObject.put("taskId", desc.getTaskId());
            if (desc.getStatus() != null) {
                jsonObject.put("status", desc.getStatus());
            }
            if (desc.getStatus() != null) {
                jsonObject.put("progress", Integer.valueOf(desc.getProgress()));
            }
        } catch (Exception e) {
            ALog.e("ContentValues", "form task update package failed");
        }
        requestModel.params = jsonObject;
        requestModel.id = String.valueOf(IDGenerater.generateId());
        requestModel.version = "1.0";
        // The default method name is applied only when the model carries none.
        if (TextUtils.isEmpty(requestModel.method)) {
            requestModel.method = "thing.config.get";
        }
        String topic = buildUpdateTopic();

        MqttPublishRequest request = new MqttPublishRequest();
        request.topic = topic;
        request.payloadObj = requestModel.toString();
        // Sent as a plain publish, not an RPC; the listener below only logs, so the caller of
        // TaskUpdateProgress gets no result back.
        request.isRPC = false;
        IConnectSendListener listener = new IConnectSendListener() {
            @Override
            public void onResponse(ARequest aRequest, AResponse aResponse) {
                ALog.d("ContentValues", "onResponse() called with: aRequest = [" + aRequest + "]");
            }

            @Override
            public void onFailure(ARequest aRequest, AError aError) {
                ALog.d("ContentValues", "onFailure() called with: aRequest = [" + aRequest + "]");
            }
        };
        com.aliyun.alink.dm.c.a_2.a().a(request, listener);
    }

    /**
     * Shared by the detail, list and next lookups: the given id goes into params.taskId, and the
     * caller's listener is handed on with the publish so it receives the send outcome.
     */
    private void requestTaskGet(String taskid, IConnectSendListener listener) {
        RequestModel requestModel = new RequestModel();
        JSONObject jsonObject = new JSONObject();
        // If the put fails, the request still goes out with empty params.
        try {
            jsonObject.put("taskId", taskid);
        } catch (Exception e) {
            ALog.e("ContentValues", "failed to form json object for task get");
        }
        CommonUtils.logDebug("task get ", taskid, "ContentValues");
        requestModel.params = jsonObject;
        requestModel.id = String.valueOf(IDGenerater.generateId());
        requestModel.version = "1.0";
        if (TextUtils.isEmpty(requestModel.method)) {
            requestModel.method = "thing.config.get";
        }
        String topic = buildGetTopic();

        MqttPublishRequest request = new MqttPublishRequest();
        request.topic = topic;
        request.payloadObj = requestModel.toString();
        ALog.d("ContentValues", AppUtils.newBuilderWith("task get payload ").append(request.payloadObj).toString());
        request.isRPC = false;
        com.aliyun.alink.dm.c.a_2.a().a(request, listener);
    }

    /**
     * Subscribes one topic on the persistent connection; returns true as soon as the request is
     * handed off, before its outcome is known, and false without subscribing while notifyListener
     * is set.
     */
    public boolean subscribeTopic(final String topic) {
        if (notifyListener != null) {
            ALog.w("ContentValues", "has subscribed.");
            return false;
        }

        final MqttSubscribeRequest mqttSubscribeRequest = new MqttSubscribeRequest();
        mqttSubscribeRequest.topic = topic;
        mqttSubscribeRequest.isSubscribe = true;

        ConnectSDK.getInstance().subscribe(ConnectSDK.getInstance().getPersistentConnectId(), mqttSubscribeRequest,
                        new IConnectSubscribeListener() {
                            @Override
                            public void onSuccess() {
                                if (TaskJobHandler.this.logEnabled) {
                                    ViewUtilsKt.appendAndLogDebug(AppUtils.newBuilderWith("subscribe success topic:"), topic, "ContentValues");
                                }
                            }

                            @Override
                            public void onFailure(AError aError) {
                                // Failures are logged as warnings with the topic regardless of
                                // logEnabled.
                                ALog.w("ContentValues", AppUtils.newBuilderWith("subscribe onFailure topic:").append(topic).append(", error=").append(com.aliyun.alink.dm.c.a_2.a().b(aError)).toString());
                            }
                        });
        return true;
    }

    @Override
    public void TaskGetDetail(String taskid, IConnectSendListener listener) {
        requestTaskGet(taskid, listener);
    }

    @Override
    public void TaskGetList(IConnectSendListener listener) {
        // The literal "$list" is sent in place of a task id for list lookups.
        requestTaskGet("$list", listener);
    }

    @Override
    public void TaskGetNext(IConnectSendListener listener) {
        // The literal "$next" is sent in place of a task id for next-task lookups.
        requestTaskGet("$next", listener);
    }
}
