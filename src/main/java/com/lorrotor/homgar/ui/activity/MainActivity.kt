/*
 * Hosts the main fragments, starting with MainFragment, and routes system events to whichever of
 * MainFragment or SpMainFragment is current. A back press first closes that fragment's open list
 * or popup and after that asks to move the task to the background instead of finishing. From
 * onStart to onDestroy the activity is registered with NetWorkMonitorManager, and onNetWorkChange
 * keeps Business.networkState current. An incoming intent with a home-invitation type opens
 * HomeManagementFragment when the first tab is showing.
 */
package com.lorrotor.homgar.ui.activity

import android.content.Intent
import android.os.Bundle
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragmentActivity
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.smartPlus.ui.fragment.SpMainFragment
import com.lorrotor.homgar.ui.fragment.MainFragment
import com.lorrotor.homgar.ui.fragment.home.HomeManagementFragment
import com.lorrotor.homgar.utils.network.NetWorkMonitor
import com.lorrotor.homgar.utils.network.NetWorkMonitorManager
import com.lorrotor.homgar.utils.network.NetWorkState
import app.text.Logger
import app.dispatch2.EventMsgFactory
import app.ui.adapter.setActionAndPost
import com.qmuiteam.qmui.arch.annotation.DefaultFirstFragment

@DefaultFirstFragment(MainFragment::class)
class MainActivity : BaseFragmentActivity() {

    /**
     * The first back press only clears popupShowing or isShowHomeList. The next one calls
     * moveTaskToBack(false), which moves the task only when this activity is the task's root. Any
     * other fragment gets the default back handling.
     */
    override fun onBackPressed() {
        if(currentFragment() is MainFragment){
            val isListShow = (currentFragment() as MainFragment).popupShowing
            Logger.logError((currentFragment() as MainFragment).logTag,"isListShow:${isListShow}")
            if (isListShow) { //弹框显示时先关闭弹框
                (currentFragment() as MainFragment).popupShowing = false
            } else {
                Logger.logError((currentFragment() as MainFragment).logTag,"moveTaskToBack")
                (currentFragment() as MainFragment).requireActivity().moveTaskToBack(false)
            }
        }else if(currentFragment() is SpMainFragment){
            val isListShow = (currentFragment() as SpMainFragment).isShowHomeList
            Logger.logError((currentFragment() as SpMainFragment).logTag,"isListShow:${isListShow}")
            if (isListShow) { //弹框显示时先关闭弹框
                (currentFragment() as SpMainFragment).isShowHomeList = false
            } else {
                Logger.logError((currentFragment() as SpMainFragment).logTag,"moveTaskToBack")
                (currentFragment() as SpMainFragment).requireActivity().moveTaskToBack(false)
            }
        }else{
            super.onBackPressed()
        }
    }

    override fun getFragmentContainerId(): Int {
        return R.id.activity_fragment
    }

    override fun onDestroy() {
        super.onDestroy()
        NetWorkMonitorManager.getInstance().unregister(this)
    }

    override fun initView() {

    }

    override fun initData() {

    }

    override fun initListener() {

    }

    override fun onStart() {
        super.onStart()
        // Pairs with the unregister call in onDestroy.
        NetWorkMonitorManager.getInstance().register(this)
    }

    /**
     * Posts NETWORK_CONNECTED only on a change from "NONE" to any other state. The new name is
     * then stored, so a later change between two connected states posts nothing.
     */
    @NetWorkMonitor
    fun onNetWorkChange(netWorkState: NetWorkState) {
        Logger.logError(tag, netWorkState.name)
        // If Business.networkState does not start as "NONE", the first reported state never
        // triggers the event.
        if (Business.networkState == "NONE" && netWorkState.name != "NONE"){
            val eventMessage = EventMsgFactory.create("multi")
            eventMessage.setActionAndPost(Action.NETWORK_CONNECTED, eventMessage)
        }
        Business.networkState = netWorkState.name
    }

    /**
     * Runs when an intent is delivered to the existing instance. An invitation opens
     * HomeManagementFragment only if the current fragment is on index 0 (currentTab or
     * currentPage); otherwise the intent is logged and ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logger.logError(tag, "onNewIntent")
        val bundle: Bundle? = intent.extras
        //解析传递来的参数
        if (bundle != null) {
            val type = bundle.getString("type")
            if (!type.isNullOrEmpty() && type == "android.lorrotor.homgar.home_invitation") {
                if(currentFragment() is MainFragment){
                    if((currentFragment() as MainFragment).currentTab == 0){
                        startFragment(HomeManagementFragment.newInstance())
                    }
                }else if(currentFragment() is SpMainFragment){
                    if((currentFragment() as SpMainFragment).currentPage == 0){
                        startFragment(HomeManagementFragment.newInstance())
                    }
                }
            }
        }
    }

}
