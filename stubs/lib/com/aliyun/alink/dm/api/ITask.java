/*
 * Plain stand-in for Aliyun IoT LinkKit's ITask (the job channel a task handler answers), written from the app's calls. The IoT cloud that commands the devices is not rebuilt
 * here; see LinkKit for what this stand-in does.
 */
package com.aliyun.alink.dm.api;

import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSendListener;

public interface ITask {
    Boolean TaskBootsUp();

    void TaskUpdateProgress(TaskDesc desc);

    void TaskGetDetail(String taskId, IConnectSendListener listener);

    void TaskGetList(IConnectSendListener listener);

    void TaskGetNext(IConnectSendListener listener);

    /** A job: its id, status and progress in percent. */
    class TaskDesc {
        private String taskId;
        private String status;
        private int progress;

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }
    }
}
