/*
 * Runs a background thread that every 30 seconds lists the .txt files in the log directory. When
 * the per-user upload flag is 1 and at least a minute has passed since the last attempt, it
 * uploads those files in order and deletes each one once it is stored, starting the next file only
 * after the previous one succeeds. App events from EventBus control the thread: going to the
 * background interrupts it, coming to the foreground restarts it with the minute wait cleared, and
 * logout sets the stop flag. The loop and the event handler share the stopped, inBackground and
 * lastUploadTime fields.
 */
package com.lorrotor.homgar.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import anet.channel.util.StringUtils
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.response.base.ResponseTransformer
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.google.gson.Gson
import app.util.ExceptionUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.text.AliOssUploadTask
import app.text.FailureForwarder
import app.text.Logger
import app.text.PreferenceDelegate
import app.text.FileUtils.getLogDir
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import kotlin.math.abs

class LogService : Service(), Runnable {
    private var stopped = false
    private var uploadThread: Thread? = null
    @JvmField val tag = "LogService"
    /**
     * Starts at creation time, so the first upload waits at least a minute unless a foreground
     * event resets it to 0.
     */
    private var lastUploadTime = System.currentTimeMillis()
    /**
     * Set by background and foreground events; while it is true and files exist, the loop exits
     * instead of uploading.
     */
    private var inBackground = false
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // The subscriber is sticky, so registering delivers the last posted EventMsg at once,
        // before the thread below is started.
        EventBus.getDefault().register(this)
        Logger.logError(tag, "onCreate")
        // Starts a thread only when none is alive.
        if (uploadThread == null || !uploadThread!!.isAlive) {
            uploadThread = Thread(this)
            uploadThread!!.start()
        }
        stopped = false
    }


    @Subscribe(sticky = true)
    fun dealEvent(msg: EventMsg) {
        // Only events in multi mode are handled; all others are ignored.
        if (msg.mode == "multi") {
            if (msg.action == Action.APP_BACKGROUND) {
                inBackground = true
                if (uploadThread != null && uploadThread!!.isAlive) {
                    // Interrupting makes the thread's sleep throw InterruptedException, which ends
                    // the loop; if the thread is busy, its next sleep throws at once.
                    uploadThread!!.interrupt()
                    uploadThread = null
                }
            } else if (msg.action == Action.APP_FOREGROUND) {
                inBackground = false
                // Zero makes the next check see a gap far above 60000 ms, so files are uploaded on
                // the first pass without waiting a minute.
                lastUploadTime = 0
                Logger.logError(tag, "resetThread")
                // Any running thread is stopped before a new one starts, so this branch never
                // leaves two loops running.
                if (uploadThread != null && uploadThread!!.isAlive) {
                    uploadThread!!.interrupt()
                    uploadThread = null
                }
                stopped = false
                uploadThread = Thread(this)
                uploadThread!!.start()
            }else if (msg.action == Action.APP_LOGOUT){
                Logger.logError(tag, "APP_LOGOUT")
                // The loop checks this flag only at the top, so the thread ends after its current
                // sleep. onCreate and a foreground event set it back to false.
                stopped = true
            }
        }
    }


    override fun onDestroy() {
        // Interrupting ends the loop through its InterruptedException handler.
        if (uploadThread != null && uploadThread!!.isAlive) {
            uploadThread!!.interrupt()
            uploadThread = null
        }
        EventBus.getDefault().unregister(this);
        Logger.logError(tag, "onDestroy")
        super.onDestroy()
    }

    // Checks every 30 s for log files and uploads them at most once a minute
    @SuppressLint("CheckResult")
    override fun run() {
        while (!stopped) {
            try {
                val fileList = listTextFiles(getLogDir())
                if (fileList.size > 0) {
                    // In the background the thread ends here rather than waiting; a later
                    // foreground event starts a new one.
                    if (inBackground) {
                        break
                    }
                    val time = System.currentTimeMillis()
                    // abs keeps the gap positive even if the clock moved backwards; for example,
                    // time 100000 and last 30000 give 70000, which is enough to upload.
                    val dValue = abs(time - lastUploadTime)
                    Logger.logError(tag, "time:$time,lastTime:$lastUploadTime,abs(time - lastTime)=$dValue")
                    if (dValue < 60000L || inBackground) {
                    } else {
                        // The time is stored before the flag is read, so a pass where uploads are
                        // switched off still restarts the one-minute wait.
                        lastUploadTime = time
                        // The key is built from the user id; any value other than 1 skips the
                        // upload.
                        val logFlag: Int by PreferenceDelegate(Business.getUID() + "-log_upload", 0)
                        if (logFlag == 1) {
                            // With no stored file name, every listed file is uploaded.
                            if (StringUtils.isBlank(Business.getFileName())) {
                                uploadLogFile(0, fileList)
                            } else {
                                val fileLists: ArrayList<String> = ArrayList()
                                for (s in fileList) {
                                    // Keeps files whose text before the first dot sorts at or
                                    // after the stored name by string comparison; for example,
                                    // with stored name log2, log2.txt and log3.txt pass but
                                    // log1.txt does not.
                                    val temp = s.split(".")
                                    if (temp[0].compareTo(Business.getFileName()) >= 0) {
                                        fileLists.add(s)
                                    }
                                }
                                val files = ArrayList<String>()
                                fileLists.toCollection(files)
                                if (files.size > 0) {
                                    uploadLogFile(0, files)
                                }

                            }
                        }
                    }
                }
                Thread.sleep(30 * 1000)
            } catch (e: InterruptedException) {
                Logger.logError(tag, "InterruptedException：${ExceptionUtil.stackTraceOf(e)}")
                break
            }
        }
    }

    /**
     * Returns names only, not paths, of regular files ending in .txt; callers rebuild the path as
     * getLogDir() plus the name, so they rely on that directory string ending with a separator.
     */
    private fun listTextFiles(directoryName: String): ArrayList<String> {
        val files = ArrayList<String>()
        val directory = File(directoryName)
        val fList = directory.listFiles()
        for (i in fList.indices) {
            if (fList[i].isFile()) {
                val fileName = fList[i].getName()
                // 这里根据需要进行过滤，只保留文本文件
                if (fileName.endsWith(".txt")) {
                    files.add(fileName)
                }
            }
        }
        return files
    }

    /**
     * Uploads strings[index] and, on success, deletes it and recurses with index + 1 until the
     * last name. A failure only logs, so the remaining files wait for a later pass. index must lie
     * within strings.
     */
    fun uploadLogFile(index: Int, strings: ArrayList<String>) {
        val fileName = strings[index]
        // temp[0] is the text before the first dot and becomes the last segment of the object
        // name.
        val temp = fileName.split(".")
        val path = getLogDir() + strings[index]
        // True only for the final name in the list; it is passed on to the upload task.
        val isLast = index == strings.size - 1
        // The upload reports the stored object's address once the file is stored.
        val onSuccess = { url: String ->
            val filePath = getLogDir() + strings[index]
            val deleteResult = File(filePath).delete()
            Logger.logError(
                tag,
                "上传日志：$filePath，Upload $url success deleteResult:$deleteResult"
            )
            if (index != strings.size - 1) {
                uploadLogFile(index + 1, strings)
            }
        }
        val onFail = { throwable: Throwable ->
            Logger.logError(
                tag,
                "上传日志：${getLogDir() + strings[index]}，Error:${ExceptionUtil.stackTraceOf(throwable)},uploadLogFile-fail"
            )
        }
        val gson = Gson()
        // The server's answer goes to AliOssUploadTask together with the local path, base name and
        // both callbacks; request errors reach onFail through FailureForwarder.
        val onResult = AliOssUploadTask(gson, path, temp[0], isLast, onSuccess, onFail)
        val onError = FailureForwarder(onFail)
        // Object name: yyyyMM/model(release)/file name
        val appVersion =
            "${SimpleDateFormat("yyyyMM").format(Date())}/${Build.MODEL}(${Build.VERSION.RELEASE})/${temp[0]}"
        // Asks the backend for an upload target for this object name; an empty result is turned
        // into an IllegalStateException and reported through onFail.
        ServiceGenerator.createHomgarService(Business.mToken)
            .aliyunOssLogFileName("txt", appVersion, "015")
            .compose(ResponseTransformer.handleResult())
            .subscribe({ optional ->
                val target = optional.get()
                if (target != null) onResult.invoke(target) else onFail(IllegalStateException("no upload target for $fileName"))
            }, { throwable -> onError.invoke(throwable) })
    }
}
