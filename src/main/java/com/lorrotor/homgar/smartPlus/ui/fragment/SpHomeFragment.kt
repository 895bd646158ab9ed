/*
 * Shows the current home's rooms as a scrollable tab strip over a pager of SpRoomFragment pages,
 * where tab 0 holds all devices and each later tab holds one room. HomeTabPresenter loads homes,
 * devices, scenes, invites and feedback and calls back through the HomeView methods, and most of
 * those callbacks end in refreshRooms. refreshRooms rebuilds the tabs and pages only when the room
 * list differs from the last snapshot. EventBus messages, delivered on the main thread, trigger
 * reloads, home switches and push updates, and start or stop the background services. State is
 * shared through the Business singleton and through preference-backed fields, and initView must
 * run before initData and refreshRooms because both use the lateinit views bound there.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import app.device.CallbackHandler
import app.device.HomeTabPresenter
import app.device.mvp.HomeView
import app.dialog.MiscUtils
import app.dispatch2.CallbackRunnable
import app.dispatch2.EventMsgFactory
import app.text.Logger
import app.text.PreferenceDelegate
import app.text.ServiceStarter
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt
import app.ui.listeners.AlphaTouchListener
import app.ui.listeners.DismissHintAction
import app.ui.listeners.NotificationSettingsAction
import app.ui.listeners.PopupDeviceManagerListener
import app.ui.listeners.PopupHomeSettingsListener
import app.ui.listeners.PopupToggleListTypeListener
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AgreementUpdate
import com.lorrotor.homgar.bean.InviteHomeBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.QueryWeatherInfo
import com.lorrotor.homgar.bean.Room
import com.lorrotor.homgar.bean.UnreadFeedbackBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.msg.ShowListEffect
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.ChooseRealDeviceFragment
import com.lorrotor.homgar.ui.fragment.home.HomeManagementFragment
import com.lorrotor.homgar.ui.widget.HomgarHeader
import com.lorrotor.homgar.ui.widget.dialog.AgreementDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.widget.QMUIViewPager
import com.qmuiteam.qmui.widget.tab.QMUIBasicTabSegment
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import events.EventCatalog
import org.greenrobot.eventbus.ThreadMode
import app.ui.ClickBinder

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.tab.QMUITab
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import theme.ThemeColors
class SpHomeFragment : BaseMvpFragment<HomeTabPresenter>(),
    HomeView, QMUIBasicTabSegment.OnTabSelectedListener {
    private lateinit var roomPager: QMUIViewPager
    private lateinit var roomTabs: QMUITabSegment
    private lateinit var homeNameView: TextView
    private lateinit var addButton: ImageButton
    private lateinit var homeLayout: LinearLayout
    lateinit var manageRoomButton: ImageButton
    /**
     * Exposed as a plain Java field; it is dismissed and cleared in onDestroy together with
     * hintDialog.
     */
    @JvmField var agreementDialog: AgreementDialog? = null
    private var hintDialog: HintDialog? = null

    private lateinit var appBar: AppBarLayout
    private lateinit var contentLayout: ConstraintLayout
    private lateinit var smartRefreshLayout: SmartRefreshLayout
    private lateinit var header: HomgarHeader
    private lateinit var pagerAdapter: FragmentStatePagerAdapter

    /**
     * Backing list for pagerAdapter, kept parallel to the tabs: index 0 is the all-devices page
     * with an empty bundle, and index n is the page for lastRooms[n-1].
     */
    private val fragmentList: ArrayList<SpRoomFragment> = ArrayList()

    /**
     * Updated on every tab selection but only ever logged.
     */
    private var lastTabIndex = -1

    /**
     * Set to true at the end of refreshRooms and cleared by loadHome and several push handlers;
     * onResume and SWITCH_HOME_FRAGMENT rebuild only while it is false.
     */
    private var roomsLoaded = false
    /**
     * Consumed by onPageShown so that invites and unread feedback are reloaded once per home load
     * rather than on every page show.
     */
    private var homeLoadPending = true
    /**
     * Holds copies of the rooms as last rendered; refreshRooms compares the new list against it to
     * decide whether tabs must be rebuilt.
     */
    private var lastRooms: ArrayList<Room> = ArrayList()
    /**
     * Guards roomSyncPending, which the APP_FOREGROUND handler writes and refreshRooms reads and
     * clears.
     */
    private val lock = Any()
    /**
     * When true, the next refreshRooms rebuilds even if the rooms look unchanged; it starts true
     * so the first call always builds the tabs.
     */
    private var roomSyncPending: Boolean = true
    /**
     * The preference key combines SHARE_TARGET and UID, so each user gets their own stored value.
     */
    private var lastHomeInvite: Long by PreferenceDelegate(
        Business.SHARE_TARGET + "-" + Business.UID + "_home_invite", 0L
    )
    /**
     * Read-only here and passed to Business.getCurrentHome to pick the home to show; an empty
     * string means no stored home.
     */
    private val currentHomeId: String by PreferenceDelegate(
        Business.SHARE_TARGET + "-current_home_" + Business.UID, ""
    )
    /**
     * Stored as "hid_rid" for a room tab, or as an empty string for the all-devices tab;
     * refreshRooms parses it to restore the selected page.
     */
    private var currentRoom: String by PreferenceDelegate(
        Business.SHARE_TARGET + "-current_room_" + Business.UID, ""
    )

    /**
     * The key has no user id, so the "don't show again" choice for the notification hint is shared
     * by every account on the device.
     */
    var showNotifySettings: Boolean by PreferenceDelegate("show_notify_settings", true)
    /**
     * When the value is 1, the log upload service is started from initView and from LOG_NOTICE.
     */
    private var log: Int by PreferenceDelegate(
        Business.UID + "-log_upload", 0
    )

    /**
     * Tab i maps to lastRooms[i-1]. For example, with lastRooms [A, B], selecting tab 2 stores
     * "hid_" plus B's rid. If there is no current home, the previous value is kept.
     */
    override fun onTabSelected(i: Int) {
        lastTabIndex = i
        Logger.logError(TAG, "lastTabIndex:$lastTabIndex")
        // Tab 0, or an index past the room snapshot, is saved as "no room" so that the next
        // rebuild opens on all devices.
        if (i == 0 || i - 1 >= lastRooms.size) {
            currentRoom = ""
        } else {
            Business.mHome?.let { mHome ->
                val room = lastRooms[i - 1]
                val string = "${mHome.hid}_${room.rid}"
                currentRoom = string
            }

        }
    }

    override fun onTabUnselected(index: Int) {}

    override fun onTabReselected(index: Int) {}

    override fun onDoubleTap(index: Int) {}

    override fun onInviteHomesLoadedNoOp() {

    }

    /**
     * Replaces the shared invite list. A refresh is always broadcast so that listeners also clear
     * stale invites, but the tip is posted only when at least one invite exists.
     */
    override fun onInviteHomesLoaded(list: java.util.ArrayList<InviteHomeBean>) {
        Business.inviteHomeList.clear()
        Business.inviteHomeList.addAll(list)
        //发消息刷新数据
        val eventMsg = EventMsg()
        // A "multi" message skips the targeted "single" branch of dealEventMsg and is dispatched
        // by action alone.
        eventMsg.mode = "multi"
        eventMsg.action = Action.HOME_INVITE_REFRESH
        eventMsg.data1 = true
        EventBus.getDefault().post(eventMsg)
        if (list.isNotEmpty()) {
            val eventMsg2 = EventMsgFactory.create("multi")
            eventMsg2.action = Action.HOME_INVITE_TIP
            eventMsg2.data1 = true
            EventBus.getDefault().post(eventMsg2)
        }
    }

    /**
     * A pull-to-refresh finishes as successful only when a list arrived; a null list leaves the
     * rooms untouched.
     */
    override fun onMainDevicesLoaded(list: java.util.ArrayList<MainDevice>?) {
        if (smartRefreshLayout.isRefreshing()) {
            smartRefreshLayout.finishRefresh(list != null)
        }
        if (list != null) {
            refreshRooms()
        }

    }

    /**
     * Wires the click handlers; relies on the views bound in initView.
     */
    override fun initData() {
        ClickBinder.bind(homeLayout) {
            showListEffect()
        }
        ClickBinder.bind(addButton){
            startActivity(
                QMUIFragmentActivity.intentOf(appContext, SmartConfigActivity::class.java,
                    ChooseRealDeviceFragment::class.java, null)
            )
        }
        // The popup view is inflated anew on each click, so its labels and visibility always
        // reflect the current home and list mode.
        ClickBinder.bind(manageRoomButton){ view1 ->
            val view = LayoutInflater.from(appContext)
                .inflate(R.layout.pop_home_settings, null)
            val llListType = view.findViewById<LinearLayout>(R.id.llListType)
            val llHomeSettings = view.findViewById<LinearLayout>(R.id.llHomeSettings)
            val llDeviceManager = view.findViewById<LinearLayout>(R.id.llDeviceManager)
            val tvListType = view.findViewById<TextView>(R.id.tvListType)
            val tvHomeSettings = view.findViewById<TextView>(R.id.tvHomeSettings)
            val tvDeviceManager = view.findViewById<TextView>(R.id.tvDeviceManager)
            val ivListType = view.findViewById<ImageView>(R.id.ivListType)
            val ivHomeSettings = view.findViewById<ImageView>(R.id.ivHomeSettings)
            // The preference is per user and per home. The delegate object itself is handed to
            // PopupToggleListTypeListener so the listener writes the same key that is read here.
            val popListType: PreferenceDelegate<Boolean> = PreferenceDelegate(
                Business.SHARE_TARGET + "_list_type_" + Business.mHome?.hid + "_" + Business.UID,
                false
            )
            var isListType by popListType
            if (!isListType) {
                ivListType.setImageResource(R.mipmap.img_sp_listview)
                ViewUtilsKt.setTextFromResult(
                    TextManager.lookup,
                    StringKey.LIST_LINEAR_VIEW,
                    tvListType
                )

            } else {
                ivListType.setImageResource(R.mipmap.img_sp_gridview)
                ViewUtilsKt.setTextFromResult(
                    TextManager.lookup,
                    StringKey.LIST_GRID_VIEW,
                    tvListType
                )
            }
            ViewUtilsKt.setTextFromResult(
                TextManager.lookup,
                StringKey.HOME_TITLE,
                tvHomeSettings
            )
            tvDeviceManager.text = TextManager.lookup.getText(StringKey.DEVICE_MANAGEMENT_TITLE)
            // The device manager row is made visible for the home owner or when rightCode is 1;
            // otherwise it keeps the visibility set by the layout.
            if (Business.mHome?.owner?.toInt() == 1) {
                llDeviceManager.visibility = View.VISIBLE
            } else {
                if (Business.mHome?.rightCode?.toInt() == 1) {
                    llDeviceManager.visibility = View.VISIBLE
                }
            }

            val window = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window.isOutsideTouchable = true
            window.isFocusable = true
            // A measure spec of 0 is UNSPECIFIED, so measuredWidth becomes the popup's natural
            // width before it is shown.
            view.measure(0, 0)
            // Shifting the popup left by offX puts its right edge measuredWidth/2 + 6dp right of
            // the anchor's left edge. For example, with a 300px popup, a 96px button and 6dp =
            // 18px, offX = 300 - 48 - 18 = 234.
            val offX = view.measuredWidth - manageRoomButton.measuredWidth / 2 - QMUIDisplayHelper.dp2px(
                appContext,
                6
            )
            llListType.setOnClickListener(PopupToggleListTypeListener(window, popListType, 0))
            llHomeSettings.setOnClickListener(PopupHomeSettingsListener(window,this, 0))
            llDeviceManager.setOnClickListener(PopupDeviceManagerListener(this, 0, window))
            window.showAsDropDown(view1, -offX, 0)
        }
        manageRoomButton.setOnTouchListener(AlphaTouchListener(this, 0))
        smartRefreshLayout.setOnRefreshListener(CallbackHandler(this, 10))
    }

    private fun showListEffect() {
        notifyEffect(ShowListEffect())
    }

    /**
     * Creates the presenter, binds the views, sets up the refresh header and pager, and then
     * starts the first home load.
     */
    override fun initView() {
        presenter = HomeTabPresenter()
        presenter?.view = this

        roomPager = requireView().findViewById(R.id.vpRoom)
        roomTabs = requireView().findViewById(R.id.tabsRoom)
        homeNameView = requireView().findViewById(R.id.tvHome)
        addButton = requireView().findViewById(R.id.btnAdd)
        homeLayout = requireView().findViewById(R.id.llHome)
        manageRoomButton = requireView().findViewById(R.id.btnManageRoom)
        appBar = requireView().findViewById(R.id.appBar)
        contentLayout = requireView().findViewById(R.id.llContent)
        smartRefreshLayout = requireView().findViewById(R.id.smartRefreshLayout)

        header = HomgarHeader(appContext)
        header.init()
        header.loadStateTexts()
        header.setPrimaryColor(
            ContextCompat.getColor(
                header.context
                , R.color.white))
        smartRefreshLayout.setRefreshHeader(header)
        // The adapter reads fragmentList live. Returning POSITION_NONE makes notifyDataSetChanged
        // discard and recreate every page, so refilling fragmentList replaces all pages.
        pagerAdapter = object :
            FragmentStatePagerAdapter(childFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int {
                return fragmentList.size
            }

            override fun getItem(position: Int): Fragment {
                return fragmentList[position]
            }

            override fun getItemPosition(`object`: Any): Int {
                return POSITION_NONE
            }
        }
        roomPager.adapter = pagerAdapter
        // Tabs are not taken from the adapter; refreshRooms adds them itself.
        roomTabs.setupWithViewPager(roomPager, false)
        roomTabs.addOnTabSelectedListener(this)
        // Routes through the view interface to showAgreementUpdate, which schedules its work after
        // the transition animation.
        presenter?.view?.showAgreementUpdate(null)
        // Passing false keeps the stored home version, so a cached home can be shown without
        // forcing a load by hid.
        loadHome(false)
        Business.setSubInfo()
        // The hint appears only while notifications are disabled and the user has not turned the
        // reminder off; the confirm and cancel actions receive this fragment.
        if (!NotificationManagerCompat.from(appContext).areNotificationsEnabled() && showNotifySettings) {
            //没有通知权限并且没有提示过
            hintDialog = HintDialog.DialogBuilder(appContext).apply {
                MiscUtils.showHintDialog(
                    TextManager.lookup, StringKey.ANDROID_NO_NOTIFICATION_PERM, this
                )
                setConfirmListener(
                    TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    NotificationSettingsAction(this@SpHomeFragment)
                )
                setCancelListener(
                    TextManager.lookup.getText(StringKey.BUTTON_CANCEL_TEXT),
                    DismissHintAction(this@SpHomeFragment)
                )
            }.create(false)
            hintDialog?.show()
        }
        //使用颜色选择器，改变图标透明度
        val btnAddDrawable = appContext.getDrawable(R.mipmap.btn_device_add_white)
        val disabledBtnAddDrawable = btnAddDrawable?.mutate()
        disabledBtnAddDrawable?.alpha = 128
        val selector = StateListDrawable()
        // A negative attribute means "not pressed", so this entry covers the normal state.
        selector.addState(
            arrayOf(-android.R.attr.state_pressed).toIntArray(),
            appContext.getDrawable(R.mipmap.btn_device_add_white)
        )
        selector.addState(
            arrayOf(android.R.attr.state_pressed).toIntArray(), disabledBtnAddDrawable
        )
        addButton.setImageDrawable(selector)
        if (log == 1) {
            ServiceStarter.startLogUpload(requireActivity().baseContext)
            Logger.logError(TAG, "startLogUpload")
        }
    }

    /**
     * A "single" message is handled only when its target is "SpHomeFragment"; a "single" message
     * for any other target is dropped here and never reaches the action branches below.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        when {
            msg.mode == "single" -> {
                if (msg.target == "SpHomeFragment") {
                    Logger.logError(TAG, "receive msg")
                    when {
                        msg.action == Action.UPDATE_MAIN_DEVICE -> {
                            val home = Business.mHome
                            if (home != null) {
                                presenter?.loadDevices(home.hid)
                            }
                        }

                        msg.action == Action.UPDATE_HOME -> {
                            val mHome = Business.mHome
                            if (mHome != null) {
                                homeNameView.text = mHome.homeName
                                // A null homeVersion is sent as -1.
                                presenter?.loadHome(mHome.homeVersion ?: -1L, mHome.hid)
                            }
                        }

                        msg.action == Action.UPDATE_STATUS -> {
                            Logger.logError(TAG, "UPDATE_STATUS")
                            val mainDeviceList = Business.enabledMainDeviceList
                            presenter?.refreshDeviceStatus(mainDeviceList)

                        }

                        msg.action == Action.SWITCH_HOME -> {//切换home执行的逻辑
                            Logger.logError(TAG, "SWITCH_HOME")
                            loadHome(false)
                        }

                        // Marks the rooms as stale and a home load as pending. It then fetches the
                        // pushed home if it is not the current one, or reloads the current home
                        // with its known version.
                        msg.action == Action.HOME_CHANGE_PUSH -> {
                            roomsLoaded = false
                            homeLoadPending = true
                            // The sender must put the hid in data1, the version as a String in
                            // data2 and the delay as a Long in data3; any other type makes these
                            // casts throw.
                            val hid = msg.data1 as String
                            val version = msg.data2 as String
                            val delay = msg.data3 as Long
                            val home = Business.mHome
                            if (home == null || home.hid != hid) {
                                presenter?.updateHomeFromPush(delay, hid, version)
                            } else {
                                presenter?.loadHome(
                                    home.homeVersion ?: -1L, hid
                                )
                            }
                        }

                        // Removes the deleted home from Business, then reloads whenever a current
                        // home id is stored.
                        msg.action == Action.HOME_DELETE_PUSH -> {
                            val hid = msg.data1 as String
                            val currHid = msg.data2 as String
                            Business.deleteHome(hid)
                            if (currentHomeId != "") {
                                roomsLoaded = false
                                val home =
                                    Business.getCurrentHome(currentHomeId)
                                // A null version, or any version other than -1, goes through the
                                // local homes list. A version of -1 loads that home directly by
                                // hid.
                                if (home.homeVersion == null || home.homeVersion != -1L) {
                                    //version为null或者不为-1时，进行刷新
                                    presenter?.loadLocalHomes()
                                } else {
                                    presenter?.loadHome(-1L, home.hid)
                                }
                            }
                        }

                        msg.action == Action.SYNC_INVITE_NOTICE -> {//获取邀请通知
                            presenter?.loadInvites()
                        }

                        // Rebuilds only if the rooms were invalidated since the last build.
                        msg.action == Action.SWITCH_HOME_FRAGMENT -> {//切换页面刷新
                            if (!roomsLoaded) {
                                refreshRooms()
                            }
                        }

                        // Stops MQTT, heartbeat, BLE and log upload; APP_FOREGROUND starts all
                        // four again.
                        msg.action == Action.CLOSE_SERVER -> {
                            ServiceStarter.stopMqtt(requireActivity().baseContext)
                            Logger.logError(TAG, "stopMqtt")
                            ServiceStarter.stopHeartBeat(requireActivity().baseContext)
                            Logger.logError(TAG, "stopHeartBeat")
                            ServiceStarter.stopBle(requireActivity().baseContext)
                            Logger.logError(TAG, "stopBle")
                            ServiceStarter.stopLogUpload(requireActivity().baseContext)
                            Logger.logError(TAG, "stopLogUpload")
                        }
                    }
                }
            }

            // Same handling as the targeted HOME_CHANGE_PUSH above, but without resetting
            // roomsLoaded or homeLoadPending.
            msg.action == Action.HOME_CHANGE_PUSH -> {
                val hid = msg.data1 as String
                val version = msg.data2 as String
                val delay = msg.data3 as Long
                val home = Business.mHome
                if (home == null || home.hid != hid) {
                    presenter?.updateHomeFromPush(delay, hid, version)
                } else {
                    presenter?.loadHome(home.homeVersion ?: -1L, hid)
                }
            }

            msg.action == Action.APP_FOREGROUND -> {
                // Does nothing unless HomgarApp still tracks the hosting activity.
                if (!HomgarApp.getInstance().containsActivity(requireActivity())) {
                    return
                }
                ServiceStarter.startMqtt(requireActivity().baseContext)
                Logger.logError(TAG, "startMqtt")
                ServiceStarter.startHeartBeat(requireActivity().baseContext)
                Logger.logError(TAG, "startHeartBeat")
                ServiceStarter.startBle(requireActivity().baseContext)
                Logger.logError(TAG, "startBle")
                ServiceStarter.startLogUpload(requireActivity().baseContext)
                Logger.logError(TAG, "startLogUpload")
                // Forces the next refreshRooms to rebuild the tabs even if the room list compares
                // equal.
                synchronized(lock) {
                    roomSyncPending = true
                }
                Logger.debug(TAG, "执行到这里了===")
                presenter?.loadInvites()//更新邀请通知
                presenter?.loadUnreadFeedback()
            }

            msg.action == Action.UPDATE_HOME_FRAGMENT -> {
                Logger.logError(TAG, "UPDATE_HOME_FRAGMENT")
                // data1 names the fragment that sent the update; a null or empty name, or any name
                // other than this fragment, triggers a rebuild.
                val fragmentName: String = if (msg.data1 != null) msg.data1 as String else ""
                if (fragmentName.isEmpty() || fragmentName != "SpHomeFragment") {
                    roomsLoaded = false
                    refreshRooms()
                }
            }

            msg.action == Action.NETWORK_CONNECTED -> {//网络连接后刷新
                // Passing true forces homeVersion to -1, so the current home is reloaded by hid.
                loadHome(true)
            }

            msg.action == Action.APP_LOGOUT -> {
                Logger.logError(TAG, "APP_LOGOUT")
            }

            // Follows the stored log flag in both directions, so the same message can both start
            // and stop the upload.
            msg.action == Action.LOG_NOTICE -> {
                if (log == 1) {
                    ServiceStarter.startLogUpload(requireActivity().baseContext)
                    Logger.logError(TAG, "startLogUpload")
                } else {
                    ServiceStarter.stopLogUpload(requireActivity().baseContext)
                    Logger.logError(TAG, "stopLogUpload")
                }
            }

            msg.action == Action.SYNC_UNREAD_FEEDBACK -> {
                val feedbackId = msg.data1 as Long
                val lastUpdateTime = msg.data2 as Long
                // Appends to the shared list; the same feedback id can be added more than once.
                Business.unReadFeedbackList.add(UnreadFeedbackBean(feedbackId, lastUpdateTime))
            }
        }
    }

    /**
     * Rebuilds the tab strip and pages from Business.mHome when the rooms changed. Otherwise it
     * only updates the home name, the add button and the all-devices count. While the fragment is
     * not resumed it returns early without setting roomsLoaded, so onResume rebuilds later.
     */
    fun refreshRooms() {
        if (!isResumed) {
            return
        }
        homeNameView.text = Business.mHome?.homeName
        val mHome = Business.mHome
        // The add button is shown only to the owner or when rightCode is 1; with no current home
        // it is hidden.
        if (mHome?.owner?.toInt() != 1 && (mHome?.rightCode?.toInt() != 1)) {
            addButton.visibility = View.INVISIBLE
        } else {
            addButton.visibility = View.VISIBLE
        }
        var expectedSame: Boolean
        if (isResumed) {
            val tabSigBuilder = roomTabs.tabBuilder()
            // Clones the list so the reordering below does not alter Business.mHome.rooms.
            var rooms = Business.mHome?.rooms?.clone() as ArrayList<Room>

            // The stored custom order is a JSON array of room ids, kept per user and per home.
            val roomSort by PreferenceDelegate(
                Business.SHARE_TARGET + "-room_sort_" + Business.UID + '_' + Business.mHome?.hid,
                ""
            )
            if (rooms.size == 0) {
                rooms = ArrayList()
            } else {
                // Rooms named in the stored order come first, in that order, and the rest follow
                // in their original order. For example, rooms [A, B, C] with stored order ["C",
                // "A"] become [C, A, B]; ids with no matching room are skipped.
                val dropList: ArrayList<String>? =
                    Gson().fromJson(roomSort, object : TypeToken<ArrayList<String>>() {}.type)
                if (dropList != null && dropList.size != 0) {
                    val newList = ArrayList<Room>()
                    for (rid in dropList) {
                        var i = 0
                        while (i < rooms.size) {
                            if (rid == rooms[i].rid) {
                                newList.add(rooms[i])
                                rooms.removeAt(i)
                            } else {
                                i++
                            }
                        }
                    }
                    newList.addAll(rooms)
                    rooms = newList
                }
            }
            // Reads and clears the flag in one locked step, so a pending foreground sync forces
            // exactly one rebuild.
            synchronized(lock) {
                if (roomSyncPending) {
                    roomSyncPending = false
                    expectedSame = false
                } else {
                    expectedSame = true
                }
            }
            // Rooms count as unchanged only if the count matches and each position has the same
            // rid, name and devices as the snapshot.
            if (expectedSame && rooms.size == lastRooms.size) {
                for (i in 0 until rooms.size) {
                    val room = rooms[i]
                    val lastRoom = lastRooms[i]
                    if (room.rid != lastRoom.rid || room.roomName != lastRoom.roomName || room.devices != lastRoom.devices) {
                        expectedSame = false
                        break
                    }
                }
            } else {
                expectedSame = false
            }
            // The all-devices count is refreshed even when nothing is rebuilt, using the size of
            // Business.allDeviceBeans.
            val size = Business.allDeviceBeans.size
            val allDevicesTabTitle = TextManager.lookup.getText(StringKey.ALL_DEVICES) + " ($size)"
            val allDeviceTab = roomTabs.getTab(0)
            if (allDeviceTab != null) {
                allDeviceTab.text = allDevicesTabTitle
                roomTabs.notifyDataChanged()
            }
            Logger.logError(TAG, "RoomFragment same:$expectedSame")
            if (!expectedSame) {
                // The listener is detached during the rebuild so that tab resets and reselection
                // do not overwrite the saved currentRoom through onTabSelected.
                roomTabs.removeOnTabSelectedListener(this)
                if (!expectedSame) {
                    // Old pages are cleared and dropped from the adapter before the tabs are
                    // reset, so the pager never pairs new tabs with old pages.
                    fragmentList.clear()
                    pagerAdapter.notifyDataSetChanged()
                }
                roomTabs.reset()
                var i = 0
                // Runs rooms.size + 1 times: i = 0 builds the all-devices tab and i = k builds
                // room k-1. For example, 3 rooms give 4 tabs and 4 pages.
                while (i <= rooms.size) {
                    tabSigBuilder.setColor(
                        Color.parseColor("#99FFFFFF"), Color.parseColor("#FFFFFFFF")
                    )
                    tabSigBuilder.setTextSize(QMUIDisplayHelper.sp2px(appContext, 16), QMUIDisplayHelper.sp2px(appContext, 16))
                    var tab: QMUITab? = null
                    if (i == 0) {
                        tabSigBuilder.setText(TextManager.lookup.getText(StringKey.ALL_DEVICES) + " ($size)")
                        tab = tabSigBuilder.build(appContext)
                    } else {
                        tabSigBuilder.setText(rooms[i - 1].roomName)
                        tab = tabSigBuilder.build(appContext)
                    }

                    roomTabs.addTab(tab)
                    if (!expectedSame || fragmentList.isEmpty()) {
                        val bundle = Bundle()
                        // Each room page receives its Room as the "room" argument; the all-devices
                        // page gets no room.
                        if (i != 0) {
                            bundle.putParcelable("room", rooms[(i - 1)])
                        }
                        val fragment = SpRoomFragment()
                        fragment.arguments = bundle
                        fragmentList.add(fragment)
                    }
                    i++
                }
                val spaceInPx = QMUIDisplayHelper.dp2px(appContext, 15)
                roomTabs.setMode(QMUITabSegment.MODE_SCROLLABLE)
                roomTabs.setItemSpaceInScrollMode(spaceInPx)
                pagerAdapter.notifyDataSetChanged()
                manageRoomButton.visibility = View.VISIBLE
                // Stores copies so that later edits to the shared Room objects still show up as
                // differences on the next comparison.
                lastRooms.clear()
                for (i in rooms.indices) {
                    lastRooms.add(rooms[i].copy())
                }
                // Restores the saved tab. For example, "h1_r2" with lastRooms [r1, r2] and h1 as
                // the current home gives page 2. Any mismatch, including an id that contains "_"
                // and so splits into more than two parts, falls back to page 0.
                if (currentRoom.isEmpty()) {
                    roomPager.currentItem = 0
                } else {
                    val split = currentRoom.split("_")
                    if (split.size == 2) {
                        val hid = split[0]
                        val rid = split[1]
                        if (hid == Business.mHome?.hid) {
                            var targetIndex = -1
                            for (i in lastRooms.indices) {
                                if (lastRooms[i].rid == rid) {
                                    targetIndex = i + 1
                                    break
                                }
                            }
                            if (targetIndex != -1 && fragmentList.size > targetIndex) {
                                roomPager.currentItem = targetIndex
                            } else {
                                roomPager.currentItem = 0
                            }
                        } else {
                            roomPager.currentItem = 0
                        }
                    } else {
                        roomPager.currentItem = 0
                    }
                }
                // Reattaches the listener only after the pager position is restored, so the
                // restore itself does not fire onTabSelected.
                roomTabs.addOnTabSelectedListener(this)
            }
        }

        // Set even when nothing was rebuilt, which stops onResume and SWITCH_HOME_FRAGMENT from
        // refreshing again.
        roomsLoaded = true
    }

    /**
     * Reloads invites and feedback only on the first show after a home load, then renders the
     * rooms.
     */
    override fun onPageShown() {
        if (homeLoadPending) {
            homeLoadPending = false
            presenter?.loadInvites()//重新加载通知
            presenter?.loadUnreadFeedback()//重新加载未读
        }
        hideLoading()
        refreshRooms()
    }

    override fun onRefreshDone() {
        // Ends any pull-to-refresh in progress as unsuccessful before re-rendering.
        if (smartRefreshLayout.isRefreshing())
            smartRefreshLayout.finishRefresh(false)
        refreshRooms()
    }

    /**
     * This fragment receives its own LOG_NOTICE and starts or stops log upload according to the
     * stored flag.
     */
    override fun onNoOpStart() {
        val eventMsg2 = EventMsgFactory.create("multi")
        eventMsg2.action = Action.LOG_NOTICE
        EventBus.getDefault().post(eventMsg2)
    }


    /**
     * Consumes the pending Business.noticeMsg, which is cleared for the two handled targets; a
     * notice with any other target stays pending for a later call.
     */
    fun handleNoticeMsg() {
        val noticeMsg = Business.noticeMsg
        if (noticeMsg != null) {
            if (noticeMsg.target == "HomeInvitationFragment") {
                //大家庭-进入家庭管理面板
                startFragment(HomeManagementFragment())
                Business.noticeMsg = null
            } else if (noticeMsg.target == "SpEventFragment") {
                // data1 must be the mac as a String, data2 the event code as an Int and data3 the
                // sn as a String.
                val mac = noticeMsg.data1 as String
                val eventCode = noticeMsg.data2 as Int
                val sn = noticeMsg.data3 as String
                Business.noticeMsg = null
                // Only the listed alarm and warning codes are forwarded as DEVICE_ALARM; any other
                // code is dropped because the notice is already cleared.
                if (eventCode == EventCatalog.waterLeakAlarm.code || eventCode == EventCatalog.highTemperatureWarning.code || eventCode == EventCatalog.lowTemperatureWarning.code || eventCode == EventCatalog.freeze.code || eventCode == EventCatalog.highHumidity.code || eventCode == EventCatalog.lowHumidity.code || eventCode == EventCatalog.waterShortageAlarm.code || eventCode == EventCatalog.co2Excessive.code || eventCode == EventCatalog.valveFailure.code) {
                    val eventMsg = EventMsgFactory.create("multi")
                    eventMsg.action = Action.DEVICE_ALARM
                    eventMsg.data1 = mac
                    eventMsg.data2 = eventCode
                    eventMsg.data3 = sn
                    eventMsg.data6 = noticeMsg.data6
                    eventMsg.data7 = noticeMsg.data7
                    // data4 and data5 are copied only as a pair, when both are present.
                    if (noticeMsg.data4 != null && noticeMsg.data5 != null) {
                        eventMsg.data4 = noticeMsg.data4
                        eventMsg.data5 = noticeMsg.data5
                    }

                    EventBus.getDefault().post(eventMsg)

                }
            }
        }
    }

    /**
     * Makes the stored home current and drops the device, scene and status data of the previous
     * home. Passing true sets the version to -1, which takes the load-by-hid branch below.
     */
    fun loadHome(isFirstIn: Boolean) {
        roomsLoaded = false
        homeLoadPending = true
        val home = Business.getCurrentHome(currentHomeId)
        if (isFirstIn) {
            home.homeVersion = -1L
        }
        Business.mHome = home
        Business.deviceList.clear()
        Business.sceneList.clear()
        // Each status entry is interrupted before the list is cleared.
        for (deviceStatus in Business.statusList) {
            deviceStatus.interrupt()
        }
        Business.statusList.clear()
        // Expands the app bar without animation so the new home starts with its header fully open.
        appBar.setExpanded(true, false)
        // A null version, or any version other than -1, goes through local homes and scenes, and
        // the notice and EXPANDED_VIEW wait for the scene callback. A version of -1 requests the
        // home by hid and posts EXPANDED_VIEW at once.
        if (home.homeVersion == null || home.homeVersion != -1L) {
            presenter?.loadLocalHomes()
            showLoading(true)
            presenter?.loadSmartScenes {
                hideLoading()
                handleNoticeMsg()
                val r0 = EventMsg().apply{
                    target = "SpHomeFragment"
                    action = Action.EXPANDED_VIEW
                }
                EventBus.getDefault().post(r0)
            }
        } else {
            showLoading(true)
            presenter?.loadHome(-1L, home.hid)
            val r0 = EventMsg().apply{
                target = "SpHomeFragment"
                action = Action.EXPANDED_VIEW
            }
            EventBus.getDefault().post(r0)
        }
    }

    override fun onLoadNone() {

    }

    override fun onLoadFailed() {

    }

    /**
     * Reloads with the version forced to -1.
     */
    override fun onHomeReload() {
        loadHome(true)
    }

    /**
     * Replaces the shared unread list; the tip is posted only when the list is not empty.
     */
    override fun onUnreadFeedbackLoaded(list: ArrayList<UnreadFeedbackBean>) {
        Business.unReadFeedbackList.clear()
        Business.unReadFeedbackList.addAll(list)
        if (list.isNotEmpty()) {
            val eventMsg2 = EventMsgFactory.create("multi")
            eventMsg2.action = Action.HOME_UNREAD_FEEDBACK_TIP
            eventMsg2.data1 = true
            EventBus.getDefault().post(eventMsg2)
        }

    }

    override fun requestMainDeviceStatus() {
        // With no current home, an empty hid is passed.
        presenter?.loadDevices(
            (Business.mHome?.hid) ?: ""
        )
    }

    override fun onLoadEmpty() {
    }

    /**
     * Starts only MQTT and BLE when the fragment is created; heartbeat and log upload are started
     * on APP_FOREGROUND, and log upload also when the log flag is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ServiceStarter.startMqtt(requireActivity().baseContext)
        ServiceStarter.startBle(requireActivity().baseContext)
    }

    override fun onDestroy() {
        super.onDestroy()
        agreementDialog?.dismiss()
        agreementDialog = null
        hintDialog?.dismiss()
        hintDialog = null

    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_sp_home
    }

    override fun onWeatherInfo(queryWeatherInfo: QueryWeatherInfo) {
        handleNoticeMsg()
    }

    override fun onDataCleared() {

    }

    override fun onHintMsg(hint: String) {
        handleNoticeMsg()
    }

    override fun onRoomsChanged() {
        refreshRooms()
    }

    /**
     * The update argument is not read; the work is scheduled to run after the transition
     * animation.
     */
    override fun showAgreementUpdate(update: AgreementUpdate?) {
        runAfterAnimation(
            CallbackRunnable(
                null,
                8,
                this
            )
        )
    }

    /**
     * Reattaches the view to the presenter, reapplies the theme colour and header texts, and shows
     * the home name.
     */
    override fun onResume() {
        super.onResume()
        presenter?.view = this
        val color = ThemeColors.getColor(appContext, 1)
        contentLayout.setBackgroundColor(color)
        roomTabs.setBackgroundColor(color)
        header.loadStateTexts()
        homeNameView.text = (Business.mHome?.homeName)
        // Rebuilds only while the rooms are stale and a home exists. It skips the rebuild when the
        // version is -1, the value that loadHome(true) and onHomeReload set before requesting the
        // home by hid.
        if (!roomsLoaded && Business.mHome != null) {
            val home = Business.mHome
            if (!(home != null && home.homeVersion != null && home.homeVersion == -1L)) {
                refreshRooms()
            }
        }
    }

    companion object
}
