/*
 * Handles a tap on a system push notice delivered through the Alibaba push popup base class by
 * parsing the notice's "data" extra as a fixed-width header plus "|"-separated content. The
 * header's prefix, 12-digit number and user id are checked against Business.UID before a two-digit
 * hex type picks a branch. Type 3 alarms are either stored in Business.noticeMsg or posted on the
 * MessageBus, depending on whether HomgarApp has any activity references. Every path that reaches
 * the checks ends in goToSplash, which closes this activity.
 */
package com.lorrotor.homgar.ui.activity

import android.content.Intent
import android.os.Bundle
import com.alibaba.sdk.android.push.AndroidPopupActivity
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import events.MessageBus
import app.ui.adapter.UtilityHelper
import app.text.Logger

class NoticeActivity : AndroidPopupActivity() {

    val tag = "NoticeActivity"

    /**
     * Always finishes this activity, but starts SplashActivity only when HomgarApp holds no
     * activity references. A tap while the app already has activities therefore just closes this
     * screen.
     */
    private fun goToSplash() {
        if (HomgarApp.instance.activityRefs.isEmpty()) {
            Logger.logError(tag, "startSplashActivity")
            val intent = Intent(this, SplashActivity::class.java)
            startActivity(intent)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shows the splash layout rather than a layout of its own.
        setContentView(R.layout.activity_splash)
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.logError(tag, "onDestroy")
    }

    /**
     * Called by the push base class when the intent cannot be parsed. It only logs and does not
     * call goToSplash.
     */
    override fun onParseFailed(intent: Intent?) {
        super.onParseFailed(intent)
        Logger.logError(tag, "onParseFailed intent:$intent")
    }

    override fun onSysNoticeOpened(title: String?, summary: String?, extraMap: Map<String, String>) {
        val logText = StringBuilder().append("onSysNoticeOpened, title: ")
            .append(title)
            .append(", summary: ")
            .append(summary)
            .append(", extraMap:")
            .append(extraMap)
            .toString()
        Logger.logError(tag, logText)
        // A notice without a "data" entry returns here without calling goToSplash, so this
        // activity is not finished.
        val sb = extraMap["data"] ?: return

        // Layout: "#P", a 12-digit number, a 10-digit user id, a 2-digit hex type,
        // then "|"-separated content followed by one trailing character
        if (sb.length <= 27) {
            // The header takes 26 characters (2 + 12 + 10 + 2), and one trailing character is
            // dropped. Requiring more than 27 characters therefore guarantees at least one content
            // character; a 28-character string yields one.
            goToSplash()
            return
        }
        if (!sb.startsWith("#P") || !sb.contains("#")) {
            goToSplash()
            return
        }
        // Characters 2 to 13 must parse as a Long, or the notice is dropped to the splash.
        val ts = sb.substring(2, 14)
        val tsValue: Long
        tsValue = try {
            ts.toLong()
        } catch (nfe: NumberFormatException) {
            goToSplash()
            return
        }
        // Characters 14 to 23 hold the user id.
        val uid = sb.substring(14, 24)
        val business = Business
        // With an empty Business.UID the else branch at the end skips all further parsing.
        if (business.UID.isNotEmpty()) {
            // The notice is accepted when the id equals Business.UID numerically or parses to 0,
            // as with "0000000000". A non-numeric id gives null, which matches neither.
            if (uid.toLongOrNull() != business.UID.toLong() && uid.toLongOrNull() != 0L) {
                goToSplash()
                return
            }
            val type = sb.substring(24, 26)
            val typeValue: Int
            typeValue = try {
                // Parses the two characters as hex: "03" gives 3, while "0A" gives 10 and falls to
                // the else branch.
                type.toInt(16)
            } catch (nfe: NumberFormatException) {
                goToSplash()
                return
            }
            // Drops the trailing character, so "a|b;" becomes "a|b" and splits into two fields.
            val content = sb.substring(26, sb.length - 1)
            when (typeValue) {
                0 -> {
                    Logger.logError("MPS:AgooMessageReceiver", "普通通知")
                    goToSplash()
                    return
                }
                2 -> {
                    // With at least two fields, the code sets a fresh noticeMsg targeting
                    // HomeInvitationFragment on Business before leaving.
                    val col: List<String> = content.split("|")
                    if (col.size < 2) {
                        goToSplash()
                    } else {
                        try {
                            val first = col[0]
                            val second = col[1]
                            business.noticeMsg = EventMsg()
                            business.noticeMsg?.target = "HomeInvitationFragment"
                            goToSplash()
                        } catch (e: Exception) {
                            goToSplash()
                            UtilityHelper.logExceptionMessage(e, Logger.instance, "MPS:AgooMessageReceiver")
                        }
                    }
                }
                3 -> {
                    val col: List<String> = content.split("|")
                    // At least seven fields are needed. Fields 2, 3 and 4, and field 7 when
                    // present, must be integers. Otherwise toInt throws, and the catch below still
                    // goes to the splash.
                    if (col.size < 7) {
                        goToSplash()
                    } else {
                        try {
                            val data1 = col[0]
                            val data6 = col[1]
                            val data7 = col[2].toInt()
                            val data4 = col[3].toInt()
                            val data2 = col[4].toInt()
                            val data3 = col[5]
                            // the eighth field is optional
                            val data5 = if (col.size > 7) col[7].toInt() else 0
                            val unusedField = col[6]

                            // With no activity references, the alarm is stored on
                            // Business.noticeMsg for EventFragment. Otherwise it is posted right
                            // away as a multi-mode DEVICE_ALARM on the default MessageBus.
                            if (HomgarApp.instance.activityRefs.isEmpty()) {
                                business.noticeMsg = EventMsg()
                                business.noticeMsg?.target = "EventFragment"
                                business.noticeMsg?.data1 = data1
                                business.noticeMsg?.data2 = data2
                                business.noticeMsg?.data3 = data3
                                business.noticeMsg?.data6 = data6
                                business.noticeMsg?.data7 = data7
                                // data4 and data5 are copied only with exactly eight fields. With
                                // nine or more fields they stay unset.
                                if (col.size == 8) {
                                    business.noticeMsg?.data4 = data4
                                    business.noticeMsg?.data5 = data5
                                }
                            } else {
                                val instance = EventMsg()
                                instance.mode = "multi"
                                instance.action = Action.DEVICE_ALARM
                                instance.data1 = data1
                                instance.data2 = data2
                                instance.data3 = data3
                                instance.data6 = data6
                                instance.data7 = data7
                                if (col.size == 8) {
                                    instance.data4 = data4
                                    instance.data5 = data5
                                }
                                MessageBus.getDefault().post(instance)
                            }
                            goToSplash()
                        } catch (e: Exception) {
                            // goToSplash runs before logging so the activity still finishes when a
                            // field is malformed.
                            goToSplash()
                            UtilityHelper.logExceptionMessage(e, Logger.instance, "MPS:AgooMessageReceiver")
                        }
                    }
                }
                // Type 5 only checks for two fields and then goes to the splash.
                5 -> {
                    val col: List<String> = content.split("|")
                    if (col.size < 2) {
                        goToSplash()
                    } else {
                        try {
                            val first = col[0]
                            val second = col[1]
                            goToSplash()
                        } catch (e: Exception) {
                            goToSplash()
                            UtilityHelper.logExceptionMessage(e, Logger.instance, "MPS:AgooMessageReceiver")
                        }
                    }
                }
                else -> goToSplash()
            }
        } else {
            goToSplash()
        }
    }
}
