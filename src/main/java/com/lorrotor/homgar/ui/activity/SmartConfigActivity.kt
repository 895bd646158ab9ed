/*
 * Hosts the add-device fragment flow, starting at ChooseAllDeviceFragment, and turns
 * FRAGMENT_ROUTER EventBus messages into fragment switches. A switch runs only when this activity
 * is the newest live, non-finishing entry in the app's activity list. On resume, a set
 * targetFragment pops the back stack to that tag. If wifiFragment is also set, a FRAGMENT_ROUTER
 * message for it is then posted to the bus. Both fields are cleared afterwards, so this happens
 * once per request.
 */
package com.lorrotor.homgar.ui.activity

import android.app.Activity
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragmentActivity
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.addDevice.ChooseAllDeviceFragment
import app.dispatch2.SwitchTask
import app.text.Logger
import org.greenrobot.eventbus.Subscribe
import com.qmuiteam.qmui.arch.annotation.DefaultFirstFragment

import org.greenrobot.eventbus.EventBus
@DefaultFirstFragment(ChooseAllDeviceFragment::class)
class SmartConfigActivity : BaseFragmentActivity() {
    var targetFragment: String? = null//需要返回的fragment tag名字
    var wifiFragment: String? = null//Wi-Fi绑定界面tag名字
    var resumed = false

    override fun getFragmentContainerId(): Int = R.id.activity_fragment

    override fun initData() {

    }

    override fun initView() {

    }

    override fun initListener() {

    }


    /**
     * With no thread mode this runs on the posting thread, so the switch is posted to the UI
     * thread. data1 must be a String fragment name.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.target == tag) {
            if (msg.action == Action.FRAGMENT_ROUTER) {
                val app = HomgarApp.instance
                // 取最上层未在结束的Activity
                var top: Activity? = null
                synchronized(app.lock) {
                    // The scan runs from the newest entry. Collected entries are skipped, and the
                    // first live entry that is not finishing counts as the top.
                    for (i in app.activityRefs.size - 1 downTo 0) {
                        val activity = app.activityRefs[i].get()
                        if (activity != null && !activity.isFinishing) {
                            top = activity
                            break
                        }
                    }
                }
                // A message that reaches a covered or finishing instance is dropped.
                if (top == this && !isFinishing) {
                    runOnUiThread(
                        SwitchTask(this, msg.data1 as String, msg, 3)
                    )
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        Logger.logError(
            tag,
            "onResume  targetFragment:$targetFragment, wifiFragment:$wifiFragment"
        )
        if (targetFragment != null) {
            // Flag 0 pops every entry above the named one and keeps that entry; if the tag is not
            // on the stack, nothing is popped.
            supportFragmentManager.popBackStackImmediate(
                targetFragment,
                0
            )
            if (wifiFragment != null) {
                val msg = EventMsg()
                msg.target = targetFragment
                msg.action = Action.FRAGMENT_ROUTER
                msg.data1 = wifiFragment
                EventBus.getDefault().post(msg)
            }
            targetFragment = null
            wifiFragment = null
        }
    }

}
