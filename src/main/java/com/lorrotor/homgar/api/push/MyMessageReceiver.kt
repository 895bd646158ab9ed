/*
 * Receives pushes from the Alibaba push SDK and turns their encoded payload string into EventBus
 * messages and, for home invitations, a system notification. Arriving notifications and messages
 * go to dealMessage, while a notification opened from the tray goes to openNotice together with
 * its title and summary. Both parse the same fixed frame layout, check that it is addressed to the
 * current user, read a two-character hex type and split the remaining info on '|'. The two parsers
 * share field positions but differ per type in what they post, so a change to the frame layout has
 * to be made in both.
 */
package com.lorrotor.homgar.api.push

import android.content.Context
import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.notification.CPushMessage
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import app.text.Logger
import text.StringKey
import app.text.TextManager
import org.greenrobot.eventbus.EventBus
import app.dispatch2.EventMsgFactory
import app.ui.adapter.UtilityHelper
import app.dialog.CommonUtils
import app.util.Defaults
import org.json.JSONObject

//收到消息，回打开消息

class MyMessageReceiver : MessageReceiver() {
    val REC_TAG = "receiver"

    companion object {
        /**
         * Frames must be longer than this, at least 28 characters: 2 for '#P', 12 for the product
         * key, 10 for the address, 2 for the type, at least 1 info character and the closing '#'.
         */
        const val DATA_LEN = 27  //消息的有效信息 长度
    }

    /**
     * Frame layout is '#P', 12 numeric characters, 10 numeric address characters, 2 hex type
     * characters, the info text and '#'; a malformed fixed field drops the message silently, with
     * no log entry.
     */
    private fun dealMessage(msg: String){
        if (msg.length <= DATA_LEN) return
        if (msg.startsWith("#P") && msg.endsWith("#")) {  //截取数据
            var pushEtype: Int
            val productKey = msg.substring(2, 14)
            // The product key is only checked for being numeric; its value is not used further.
            productKey.toLongOrNull()?: return
            // Info runs from index 26 up to but excluding the trailing '#'; for a 30-character
            // frame that is indices 26 to 28, three characters.
            val info = msg.substring(26, msg.length - 1)
            val deviceAddr = msg.substring(14, 24)
            val addr = deviceAddr.toLongOrNull() ?: return
            // Frames for the current user pass, and so do frames with address 0; openNotice does
            // not accept 0.
            if (addr != Business.UID.toLong() && addr != 0L) return
            val mBatch = msg.substring(24, 26)
            try {
                // The type is parsed as hex, so '0A' selects 10, which matches no branch and does
                // nothing; an unparseable type drops the frame.
                pushEtype = mBatch.toInt(16)
            } catch (e: NumberFormatException) {
                return
            }
            // split always yields at least one element, so info without any '|' becomes a
            // one-element list and the size checks below reject it for multi-field types.
            val infoArr = info.split("|")
            when (pushEtype) {
                0 -> {
                    Logger.logError("MPS:AgooMessageReceiver", "普通通知")
                }
                1 -> {
                    // For type 1 the whole info is the number passed as data1; non-numeric info is
                    // logged and replaced by 0 rather than dropping the event.
                    val plat = try {
                        info.toInt()
                    } catch (e: NumberFormatException) {
                        CommonUtils.logNumberFormatError(e, Logger.instance, "MPS:AgooMessageReceiver")
                        0
                    }

                    val msg = EventMsgFactory.create("multi")
                    msg.action = Action.FORCED_OFFLINE
                    msg.data1 = plat
                    EventBus.getDefault().post(msg)
                }
                2 -> {
                    // Type 2 needs three '|' fields, the third being the home name inserted into
                    // the notification text. A non-numeric first field throws before anything is
                    // posted, so neither the event nor the notification goes out.
                    if (infoArr.size < 3) {
                        return
                    }
                    try {
                        val duid = infoArr[0].toInt()
                        val realName = infoArr[1]
                        val homeName = infoArr[2]
                        val msg = EventMsg()
                        msg.target = "HomeFragment"
                        msg.action = Action.SYNC_INVITE_NOTICE
                        EventBus.getDefault().post(msg)
                        val title = TextManager.getText(StringKey.HOME_INVITATION)
                        val content = String.format(TextManager.getText(StringKey.HOME_INVITATION_CONTENT), homeName)
                        Defaults.showNotification(HomgarApp.context, title, content)
                    } catch (e: java.lang.Exception) {
                        UtilityHelper.logExceptionMessage(e, Logger.instance, "MPS:AgooMessageReceiver")
                    }
                }
                3 -> {
                    if (infoArr.size < 3) {
                        return
                    }
                }
                4 -> {
                    // Fields are home uid, home id and version; data1 gets the id and data2 the
                    // uid, the reverse of field order, and a non-numeric version aborts the post.
                    if (infoArr.size < 3) {
                        return
                    }
                    try {
                        val homeUid = infoArr[0]
                        val homeId = infoArr[1]
                        val version = infoArr[2].toLong()
                        val msg = EventMsg()
                        msg.mode = "multi"
                        msg.action = Action.HOME_CHANGE_PUSH
                        msg.data1 = homeId
                        msg.data2 = homeUid
                        msg.data3 = version
                        EventBus.getDefault().post(msg)
                    } catch (e: java.lang.Exception) {
                        UtilityHelper.logExceptionMessage(e, Logger.instance, "MPS:AgooMessageReceiver")
                    }
                }
                5 -> {
                    // Two fields suffice; data1 carries the first field and data2 the home id.
                    if (infoArr.size < 2) {
                        return
                    }
                    try {
                        val duid = infoArr[0]
                        val homeId = infoArr[1]
                        Logger.logError("MPS:AgooMessageReceiver", "被移除家庭")
                        val msg = EventMsg()
                        msg.mode = "multi"
                        msg.action = Action.HOME_DELETE_PUSH
                        msg.data1 = duid
                        msg.data2 = homeId
                        EventBus.getDefault().post(msg)
                    } catch (e: java.lang.Exception) {
                        UtilityHelper.logExceptionMessage(e, Logger.instance, "MPS:AgooMessageReceiver")
                    }
                }
                6 -> {
                    // Type 6 forwards the whole raw info string, '|' separators included, without
                    // splitting.
                    val msg = EventMsgFactory.create("multi")
                    msg.action = Action.UPDATE_MEMBER
                    msg.data1 = info
                    EventBus.getDefault().post(msg)
                }
            }

        }
    }

    /**
     * Uses the same frame parsing as dealMessage, but runs when the user taps a notification. The
     * tapped notification's title and summary become event data for types 0 and 3.
     */
    private fun openNotice(msg: String,title: String,summary: String){
        if (msg.length <= DATA_LEN) return
        if (msg.startsWith("#P") && msg.endsWith("#")) {  //截取数据
            var pushEtype: Int
            val productKey = msg.substring(2, 14)
            productKey.toLongOrNull()?: return
            val info = msg.substring(26, msg.length - 1)
            val deviceAddr = msg.substring(14, 24)
            val addr = deviceAddr.toLongOrNull() ?: return
            // Unlike dealMessage, address 0 is rejected here, so only frames addressed to the
            // current user act on a tap.
            if (addr != Business.UID.toLong()) return
            val mBatch = msg.substring(24, 26)
            try {
                pushEtype = mBatch.toInt(16)
            } catch (e: NumberFormatException) {
                return
            }
            val infoArr = info.split("|")
            when (pushEtype) {
                0 -> {
                    Logger.logError("MPS:AgooMessageReceiver", "普通通知")
                    // Type 0 also requires the entire info to equal the user id before
                    // GENERAL_NOTICE is posted.
                    if (info != Business.UID) {
                        return
                    }
                    val msg = EventMsgFactory.create("multi")
                    msg.action = Action.GENERAL_NOTICE
                    msg.data1 = title
                    msg.data2 = summary
                    EventBus.getDefault().post(msg)
                }
                1 -> {
                    // Here type 1 info is 'uid|number'. The first field must match the user id,
                    // and a non-numeric number falls back to 0.
                    if (infoArr.size < 2) {
                        return
                    }
                    if (infoArr[0]!=Business.UID) return
                    val plat = try {
                        infoArr[1].toInt()
                    } catch (e: java.lang.NumberFormatException) {
                        CommonUtils.logNumberFormatError(e, Logger.instance, "MPS:AgooMessageReceiver")
                        0
                    }
                    val msg = EventMsgFactory.create("multi")
                    msg.action = Action.FORCED_OFFLINE
                    msg.data1 = plat
                    EventBus.getDefault().post(msg)
                }
                2 -> {
                    if (infoArr.size < 3) {
                        return
                    }
                    try {
                        // A non-numeric first field throws before the thread starts, so no
                        // OPEN_INVITE_FRAGMENT message is posted.
                        val duid = infoArr[0].toInt()
                        val realName = infoArr[1]
                        val homeName = infoArr[2]

                        // Give the UI time to come up before the invitation page is requested
                        Thread {
                            // The delay runs on a separate thread, so the receiver callback
                            // returns at once.
                            Thread.sleep(1000)
                            val msg = EventMsg()
                            msg.mode = "multi"
                            msg.action = Action.OPEN_INVITE_FRAGMENT
                            // Sticky posting keeps the message in EventBus, so a subscriber that
                            // registers after it is sent still receives it.
                            EventBus.getDefault().postSticky(msg)
                        }.start()
                    } catch (e: java.lang.Exception) {
                        UtilityHelper.logExceptionMessage(e, Logger.instance, "MPS:AgooMessageReceiver")
                    }
                }
                3 -> {
                    // Needs at least six fields, and fields 2 to 4 must be numeric. A
                    // NumberFormatException there is logged and drops the alarm, while any other
                    // exception is not caught in this branch.
                    if (infoArr.size < 6) {
                        return
                    }
                    try {
                        val duid = infoArr[0]
                        val tarDuid = infoArr[1]
                        val detector = infoArr[2].toInt()
                        val alert = infoArr[3].toInt()
                        val alarmType = infoArr[4].toInt()
                        val sensorId = infoArr[5]
                        // Optional values apply only when exactly eight fields arrive. With 6 or 7
                        // fields voiceChange is 0 and data4/data5 stay unset; with 8, field index
                        // 7 becomes data5.
                        val voiceChange = if (infoArr.size == 8) infoArr[7].toInt() else 0
                        val msg = EventMsg()
                        msg.mode = "multi"
                        msg.action = Action.DEVICE_ALARM
                        msg.data1 = duid
                        msg.data2 = alarmType
                        msg.data3 = sensorId
                        msg.data6 = tarDuid
                        msg.data7 = detector
                        // The tapped notification's summary travels as data8.
                        msg.data8 = summary

                        if (infoArr.size == 8) {
                            msg.data4 = alert
                            msg.data5 = voiceChange

                        }
                        EventBus.getDefault().post(msg)
                    } catch (e: java.lang.NumberFormatException) {
                        CommonUtils.logNumberFormatError(e, Logger.instance, "MPS:AgooMessageReceiver")
                    }
                }
                4 -> {
                    // Same three-field layout as in dealMessage; data1 is the home id and data2
                    // the home uid.
                    if (infoArr.size < 3) {
                        return
                    }
                    try {
                        val homeUid = infoArr[0]
                        val homeId = infoArr[1]
                        val version = infoArr[2].toLong()
                        val msg = EventMsg()
                        msg.mode = "multi"
                        msg.action = Action.HOME_CHANGE_PUSH
                        msg.data1 = homeId
                        msg.data2 = homeUid
                        msg.data3 = version
                        EventBus.getDefault().post(msg)

                    } catch (e: java.lang.Exception) {
                        UtilityHelper.logExceptionMessage(e, Logger.instance, "MPS:AgooMessageReceiver")
                    }

                }
                5 -> {
                    // Two fields are needed; any exception while posting is logged rather than
                    // thrown.
                    if (infoArr.size < 2) {
                        return
                    }
                    try {
                        val duid = infoArr[0]
                        val homeId = infoArr[1]
                        val msg = EventMsg()
                        msg.mode = "multi"
                        msg.action = Action.HOME_DELETE_PUSH
                        msg.data1 = duid
                        msg.data2 = homeId
                        EventBus.getDefault().post(msg)
                    } catch (e: java.lang.Exception) {
                        UtilityHelper.logExceptionMessage(e, Logger.instance, "MPS:AgooMessageReceiver")
                    }

                }
                6 -> {
                    // The raw info string is passed as data1 unsplit.
                    val msg = EventMsgFactory.create("multi")
                    msg.action = Action.UPDATE_MEMBER
                    msg.data1 = info
                    EventBus.getDefault().post(msg)
                }
            }

        }
    }
    /**
     * 推送通知的回调方法
     */
    override fun onNotification(context: Context?, title: String, summary: String, extraMap: MutableMap<String, String>) {
        Logger.logError("MyMessageReceiver", "Receive notification, title: " + title + ", summary: " + summary + ", extraMap: " + extraMap)
        // getString throws JSONException when the map has no 'data' entry, and that exception
        // propagates out of this callback.
        val msg = JSONObject(extraMap).getString("data")
        dealMessage(msg)
    }


    /**
     * 推送消息的回调方法
     *
     */
    override fun onMessage(context: Context?, cPushMessage: CPushMessage) {
        Logger.logError("MyMessageReceiver", "onMessage, messageId: " + cPushMessage.getMessageId() + ", title: " + cPushMessage.getTitle() + ", content:" + cPushMessage.getContent())
        // Messages carry the frame directly in their content rather than in an extras map.
        val msg = cPushMessage.content
        dealMessage(msg)
    }

    /**
     * 从通知栏打开通知的扩展处理
     */
    override fun onNotificationOpened(context: Context?,
                                      title: String, summary: String, extraMap: String) {
        Logger.logError("MyMessageReceiver", "onNotificationOpened, title: " + title + ", summary: " + summary + ", extraMap:" + extraMap)
        // Here extraMap arrives as a JSON string rather than a map, but the frame is read from the
        // same 'data' key.
        val msg = JSONObject(extraMap).getString("data")
        openNotice(msg,title,summary)

    }

    /**
     * 通知删除回调
     */
    override fun onNotificationRemoved(context: Context?, messageId: String?) {
        Logger.logError("MyMessageReceiver", "onNotificationRemoved")
    }

    /**
     * 应用处于前台时通知到达回调。
     * @param openType 通知打开的类型
     */
    override fun onNotificationReceivedInApp(context: Context?, title: String, summary: String,
                                             extraMap: MutableMap<String, String>, openType: Int, openActivity: String, openUrl: String) {
        // Foreground arrivals are only logged; the frame is not parsed here.
        Logger.logError("MyMessageReceiver", "onNotificationReceivedInApp, title: " +
                title + ", summary: " + summary + ", extraMap:" + extraMap + ", openType:" +
                openType + ", openActivity:" + openActivity + ", openUrl:" + openUrl)

    }

    /**
     * 无动作通知点击回调。
     */
    override fun onNotificationClickedWithNoAction(context: Context?, title: String, summary: String, extraMap: String) {
        Logger.logError("MyMessageReceiver", "onNotificationClickedWithNoAction, title: " + title + ", summary: " + summary + ", extraMap:" + extraMap)
    }
}
