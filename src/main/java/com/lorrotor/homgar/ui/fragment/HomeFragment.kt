/*
 * Drives the home screen: a room tab strip over a pager of RoomFragment pages, a weather panel for
 * the current home's location, and a home picker popup. HomeTabPresenter does the loading and
 * calls back through HomeView methods such as onHomeLoaded, onMainDevicesLoaded and
 * showWeatherInfo, which end in refreshRooms and updateWeatherUi to redraw. Shared state lives in
 * Business (current home, home and device lists, pending notice) and in per-user preferences for
 * the selected home and room. EventBus messages re-enter through dealEventMsg and usually restart
 * loadHomeData or a presenter load. initView must run before the other UI methods, since it binds
 * every lateinit view and creates the presenter.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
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
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.ChooseRealDeviceFragment
import com.lorrotor.homgar.ui.fragment.GoogleMapFragment
import com.lorrotor.homgar.ui.fragment.home.HomeManagementFragment
import com.lorrotor.homgar.ui.fragment.home.RoomFragment
import com.lorrotor.homgar.ui.widget.HomgarHeader
import com.lorrotor.homgar.ui.widget.dialog.AgreementDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.LocalWeatherUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.widget.QMUIViewPager
import com.qmuiteam.qmui.widget.tab.QMUIBasicTabSegment
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import app.home.actions.DismissHomeFlagAction
import app.home.actions.HomeManagementClickAction
import app.home.actions.HomeWeatherHintRunnable
import app.home.actions.ViewClickDispatcher
import app.home.actions.OpenNotificationSettingsAction
import app.home.actions.PopupDimRestorer
import app.home.actions.PopupDismissAction
import app.home.actions.HomeListItemClick
import app.ui.adapter.HomeListAdapter
import app.ui.ClickBinder
import app.dialog.MiscUtils
import app.dispatch.TaskRunnable
import app.drawable.ColorCircleDrawable
import events.EventCatalog
import app.util.DensityUtils
import app.device.HomeTabPresenter
import app.device.ScreenEventRouter
import app.dispatch2.DispatchTask
import app.text.Logger
import app.text.PreferenceDelegate
import app.text.ServiceStarter
import text.StringKey
import app.text.TextManager
import weather.loadWeatherIcon
import app.device.mvp.HomeView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.math.BigDecimal

class HomeFragment : BaseMvpFragment<HomeTabPresenter>(), HomeView, QMUIBasicTabSegment.OnTabSelectedListener {

    /**
     * Keys that include Business.UID keep a separate value per user; the show_notify_settings key
     * two lines down is shared by all users.
     */
    var lastHomeInvite: Long by PreferenceDelegate(Business.SHARE_TARGET + "-" + Business.UID + "_home_invite", 0L)
    /**
     * Read-only here; loadHomeData and HOME_DELETE_PUSH pass it to Business.getCurrentHome, and
     * the home popup builds a delegate on the same key for HomeListItemClick.
     */
    val currentHomeId: String by PreferenceDelegate(Business.SHARE_TARGET + "-current_home_" + Business.UID, "")
    /**
     * Selected room saved by onTabSelected as "hid_rid", or empty for the all-devices tab;
     * refreshRooms parses it back to restore the page after a rebuild.
     */
    var currentRoom by PreferenceDelegate(Business.SHARE_TARGET + "-current_room_" + Business.UID, "")
    /**
     * While true and notifications are off, initView shows the notification hint dialog each time
     * it runs.
     */
    var showNotifySettings by PreferenceDelegate("show_notify_settings", true)
    /**
     * A value of 1 starts log upload in initView and on LOG_NOTICE; any other value stops it on
     * LOG_NOTICE.
     */
    var log by PreferenceDelegate(Business.UID + "-log_upload", 0)

    /**
     * Weather currently shown; null means none yet, and several handlers queue
     * HomeWeatherHintRunnable or reload only in that case.
     */
    var weatherInfo: QueryWeatherInfo? = null
    /**
     * Cached weather for the same key, used by updateWeatherUi to fill a missing hourly forecast.
     */
    var lastWeatherInfo: QueryWeatherInfo? = null
    @JvmField var agreementDialog: AgreementDialog? = null
    var hintDialog: HintDialog? = null
    lateinit var vpRoom: QMUIViewPager
    lateinit var tabsRoom: QMUITabSegment
    lateinit var tvHome: TextView
    lateinit var btnAdd: ImageButton
    lateinit var llWeatherLoadStatus: LinearLayout
    lateinit var ivWeatherLoadStatus: ImageView
    lateinit var tvWeatherLoadStatus: TextView
    lateinit var ivWeather: ImageView
    lateinit var tvTemperature: TextView
    lateinit var ivWind: ImageView
    lateinit var tvWind: TextView
    lateinit var tvChanceOfRain: TextView
    lateinit var llHome: LinearLayout
    lateinit var btnManageRoom: ImageButton
    lateinit var btnLocation: ImageButton
    lateinit var tvWeatherHint: TextView
    lateinit var llWeather: RelativeLayout
    lateinit var llNoLocation: LinearLayout
    lateinit var appBar: AppBarLayout
    lateinit var smartRefreshLayout: SmartRefreshLayout
    lateinit var headView: HomgarHeader
    /**
     * Spinner for the weather loading icon, created in initView and stopped with clearAnimation.
     */
    lateinit var getWeatherAnimation: RotateAnimation
    lateinit var adapter: FragmentStatePagerAdapter
    /**
     * Page list for the pager: index 0 is the all-devices page and index i shows lastRooms[i - 1].
     * Only refreshRooms refills it.
     */
    val roomFragments = ArrayList<RoomFragment>()
    /**
     * Last tab index from onTabSelected; -1 until a tab has been selected.
     */
    var currentTab = -1
    /**
     * Reset to true by loadHomeData and single-mode home-change pushes so onHomeLoaded loads
     * invites and unread feedback once per home load.
     */
    var firstLoad = true
    /**
     * Copies of the rooms the tabs show, in tab order without the all-devices tab; the baseline
     * refreshRooms compares against before deciding to rebuild.
     */
    var lastRooms = ArrayList<Room>()
    /**
     * Guards needsRebuild, which APP_FOREGROUND sets and refreshRooms reads and clears.
     */
    val lock = Any()
    /**
     * Starts true so the first refreshRooms rebuilds tabs even when an empty room list would match
     * the empty lastRooms.
     */
    var needsRebuild = true
    /**
     * Set once weather is shown or has failed; SWITCH_HOME_FRAGMENT refreshes rooms only while it
     * is false.
     */
    var dataLoaded: Boolean = false
    /**
     * Set while a presenter weather request is in flight so loadWeatherInfo does not start a
     * second one; cleared by the result, by failure and by every state reset.
     */
    var weatherLoading = false

    override fun initView() {

        // The presenter must exist and point at this fragment before onAgreementUpdate and
        // loadHomeData below use it.
        presenter = HomeTabPresenter().apply { view = this@HomeFragment }

        vpRoom = requireView().findViewById(R.id.vpRoom)
        tabsRoom = requireView().findViewById(R.id.tabsRoom)
        tvHome = requireView().findViewById(R.id.tvHome)
        btnAdd = requireView().findViewById(R.id.btnAdd)
        llWeatherLoadStatus = requireView().findViewById(R.id.llWeatherLoadStatus)
        ivWeatherLoadStatus = requireView().findViewById(R.id.ivWeatherLoadStatus)
        tvWeatherLoadStatus = requireView().findViewById(R.id.tvWeatherLoadStatus)
        ivWeather = requireView().findViewById(R.id.ivWeather)
        tvTemperature = requireView().findViewById(R.id.tvTemperature)
        ivWind = requireView().findViewById(R.id.ivWind)
        tvWind = requireView().findViewById(R.id.tvWind)
        val ivRain = requireView().findViewById<ImageView>(R.id.ivRain)
        tvChanceOfRain = requireView().findViewById(R.id.tvChanceOfRain)
        llHome = requireView().findViewById(R.id.llHome)
        btnManageRoom = requireView().findViewById(R.id.btnManageRoom)
        btnLocation = requireView().findViewById(R.id.btnLocation)
        tvWeatherHint = requireView().findViewById(R.id.tvWeatherHint)
        llWeather = requireView().findViewById(R.id.llWeather)
        llNoLocation = requireView().findViewById(R.id.llNoLocation)
        appBar = requireView().findViewById(R.id.appBar)
        val llContent = requireView().findViewById<ConstraintLayout>(R.id.llContent)

        smartRefreshLayout = requireView().findViewById(R.id.smartRefreshLayout)
        // Pull-to-refresh header; the refresh listener itself is set in initListener.
        headView = HomgarHeader(appContext).apply {
            init()
            loadStateTexts()
            setPrimaryColor(
                ContextCompat.getColor(
                    context,
                    R.color.color_17181a
                )
            )
        }
        smartRefreshLayout.setRefreshHeader(headView)

        // Returning POSITION_NONE makes the pager drop and re-create every page on
        // notifyDataSetChanged, so a refilled roomFragments list replaces all pages instead of
        // leaving stale ones.
        adapter = object : FragmentStatePagerAdapter(childFragmentManager) {
            override fun getCount(): Int = roomFragments.size

            override fun getItem(position: Int): Fragment = roomFragments[position]
            override fun getItemPosition(`object`: Any): Int = PagerAdapter.POSITION_NONE
        }
        vpRoom.adapter = adapter
        tabsRoom.setupWithViewPager(vpRoom, false)
        tabsRoom.addOnTabSelectedListener(this)

        // 0 to 3,600,000 degrees over 10,000,000 ms is 0.36 degrees per ms, one full turn per
        // second around the icon's center; with INFINITE repeat it spins until clearAnimation is
        // called.
        getWeatherAnimation = RotateAnimation(0f, 1_000f * 60 * 60, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 10_000_000
            interpolator = LinearInterpolator()
            repeatCount = Animation.INFINITE
            repeatMode = Animation.RESTART
        }

        // Calls this fragment's own onAgreementUpdate, which only queues a DispatchTask through
        // runWhenReady.
        presenter.view?.onAgreementUpdate(null)
        loadHomeData(false)
        Business.setSubInfo()

        // The hint is skipped when notifications are already enabled or the show_notify_settings
        // preference is false.
        if (!NotificationManagerCompat.from(appContext).areNotificationsEnabled() && showNotifySettings) {
            val builder = HintDialog.DialogBuilder(appContext).apply {
                MiscUtils.showHintDialog(
                    TextManager,
                    StringKey.ANDROID_NO_NOTIFICATION_PERM,
                    this
                )
                setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    OpenNotificationSettingsAction(this@HomeFragment)
                )
                setCancelListener(
                    TextManager.getText(StringKey.BUTTON_CANCEL_TEXT),
                    DismissHomeFlagAction(this@HomeFragment)
                )
            }
            hintDialog = builder.fitHintGravity(false)
            hintDialog?.show()
        }
        // Resumes log upload at start when the per-user flag is 1.
        if (log == 1) {
            ServiceStarter.startLogUpload(requireActivity().baseContext)
            Logger.logError(TAG, "startLogUpload")
        }
    }

    override fun initListener() {
        // Home picker: a full-screen popup whose content is pushed by padding so the list sits
        // 41dp below the top of llHome.
        ClickBinder.bindClick(llHome) { view ->
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            val popX = location[0]
            // Example: llHome at y 120 px on a 3x density screen gives 123 + 120 = 243 px of top
            // padding.
            val popY = DensityUtils.dpToPx(appContext, 41) + location[1]
            val popView = LayoutInflater.from(appContext).inflate(R.layout.pop_home_list, null)
            val popListView = popView.findViewById<ListView>(R.id.lvHome)
            val manage = popView.findViewById<LinearLayout>(R.id.llManage)
            val tvManage = popView.findViewById<TextView>(R.id.tvManage)
            val ll = popView.findViewById<LinearLayout>(R.id.llParent)
            ll.setPadding(popX, popY, 0, 0)
            tvManage.text = TextManager.getText(StringKey.HOME_MANAGEMENT_TITLE)
            // Same key as currentHomeId, handed with the popup to HomeListItemClick.
            val homeIdPref = PreferenceDelegate(Business.SHARE_TARGET + "-current_home_" + Business.UID, "")
            // -1 when the current home is not in Business.homeList.
            val selected = Business.homeList.indexOfFirst { it.hid == Business.mHome?.hid }
            popListView.adapter = HomeListAdapter(appContext, Business.homeList)
            val popupWindow = PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
            popupWindow.apply {
                setBackgroundDrawable(ColorDrawable(Color.parseColor("#80000000")))
                isOutsideTouchable = true
                isFocusable = true
                isClippingEnabled = false
            }
            // Dims the activity behind the popup to half; PopupDimRestorer puts the window
            // attributes back on dismiss.
            val window = requireActivity().window
            val attributes = window.attributes
            attributes.dimAmount = 0.5f
            window.attributes = attributes
            ClickBinder.bindItemClick(popListView, HomeListItemClick(popupWindow, homeIdPref))
            ClickBinder.bindClick(manage, HomeManagementClickAction(this, popupWindow))
            // llParent fills the popup, so a tap on its padded area closes it.
            ClickBinder.bindClick(ll, PopupDismissAction(popupWindow))

            // Restores the activity window's dim amount when the popup closes
            popupWindow.setOnDismissListener(PopupDimRestorer(window))

            popupWindow.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
            // Scrolls so the current home appears 222dp below the top of the list.
            popListView.setSelectionFromTop(selected, DensityUtils.dpToPx(appContext, 222))
        }
        ClickBinder.bindClick(btnAdd) {
            startActivity(
                QMUIFragmentActivity.intentOf(
                    appContext,
                    SmartConfigActivity::class.java,
                    ChooseRealDeviceFragment::class.java,
                    null
                )
            )
        }
        btnManageRoom.setOnClickListener(ViewClickDispatcher(this, 0))
        // Tap to retry; the view is disabled until onWeatherFailed enables it again, so repeated
        // taps do not stack loads.
        ClickBinder.bindClick(llWeatherLoadStatus) {
            loadWeatherInfo()
            llWeatherLoadStatus.isEnabled = false
        }
        ClickBinder.bindClick(btnLocation) {
            val bundle = Bundle().apply {
                var lat = 0.0
                var lon = 0.0
                // Home coordinates are integers scaled by one million: a lat of 31230000 becomes
                // 31.23. Without both values the map opens at 0.0, 0.0.
                if (Business.mHome?.lat != null && Business.mHome?.lon != null) {
                    lat = (Business.mHome?.lat ?: 0) / 1_000_000.0
                    lon = (Business.mHome?.lon ?: 0) / 1_000_000.0
                }
                putDouble("latitude", lat)
                putDouble("longitude", lon)
                putBoolean("from_rn", true)
            }
            startFragment(GoogleMapFragment().apply {
                arguments = bundle
            })
        }
        // Does nothing when the home has no location.
        ClickBinder.bindClick(llWeather) {
            if (Business.mHome?.lat != null && Business.mHome?.lon != null) {
                if (weatherInfo != null) {
                    startFragment(WeatherForecastFragment())
                } else {
                    loadWeatherInfo()
                    // Cleared after the call, so a later loadWeatherInfo finds no matching hid and
                    // shows the loading state instead of the old panel.
                    llWeatherLoadStatus.tag = null
                }
            }
        }
        smartRefreshLayout.setOnRefreshListener(ScreenEventRouter(this, 5))
    }

    override fun getLayoutId2(): Int = R.layout.fragment_home

    /**
     * Tab 0 is all devices and tab n is lastRooms[n - 1]; e.g. position 2 stores the home's hid,
     * an underscore and the rid of lastRooms[1]. Positions past the room list clear the value as
     * tab 0 does; with no current home the saved room is left unchanged.
     */
    override fun onTabSelected(position: Int) {
        currentTab = position
        Logger.logError(TAG, "lastTabIndex:$currentTab")
        if (position == 0 || position - 1 >= lastRooms.size) {
            currentRoom = ""
            return
        }

        Business.mHome?.let {
            currentRoom = "${it.hid}_${lastRooms[position - 1].rid}"
        }
    }

    override fun onTabUnselected(index: Int) {}
    override fun onTabReselected(index: Int) {}
    override fun onDoubleTap(index: Int) {}

    override fun onHomeSynced() {}
    override fun onRequestStart() {}
    override fun onRequestEnd() {}
    override fun onDevicesSynced() {}

    /**
     * An empty hid is passed when there is no current home.
     */
    override fun reloadDevices() {
        presenter.loadDevices(Business.mHome?.hid ?: "")
    }

    override fun onSmartScenesChanged() {
        // Tabs are redrawn only after the scenes finish loading.
        presenter.loadSmartScenes {
            refreshRooms()
        }
    }

    override fun reloadHome() {
        loadHomeData(true)
    }

    override fun onAgreementUpdate(update: AgreementUpdate?) {
        // Only queues DispatchTask through runWhenReady; the update argument is not used.
        runWhenReady(DispatchTask(null, 13, this))
    }

    override fun onMainDevicesLoaded(list: ArrayList<MainDevice>?) {
        // A pull-to-refresh ends as successful only when a list arrived; a null list leaves the
        // tabs as they were.
        if (smartRefreshLayout.isRefreshing) {
            smartRefreshLayout.finishRefresh(list != null)
        }
        if (list != null) {
            refreshRooms()
        }
    }

    override fun onMainDevicesFailed() {
        // Rooms are still refreshed on failure so the tabs match the current home.
        if (smartRefreshLayout.isRefreshing) {
            smartRefreshLayout.finishRefresh(false)
        }
        refreshRooms()
    }

    override fun onHomeLoaded() {
        // firstLoad limits invite and unread feedback loads to the first onHomeLoaded after each
        // loadHomeData or single-mode home-change push.
        if (firstLoad) {
            firstLoad = false
            presenter.loadInvites()
            presenter.loadUnreadFeedback()
        }
        hideLoading()
        refreshRooms()
    }

    override fun onInviteHomesLoaded(list: ArrayList<InviteHomeBean>) {
        // Replaces the shared invite list, then always posts a refresh and posts the tip only when
        // there are invites.
        Business.inviteHomeList.clear()
        Business.inviteHomeList.addAll(list)
        val refreshMsg = EventMsg()
        refreshMsg.mode = "multi"
        refreshMsg.action = Action.HOME_INVITE_REFRESH
        refreshMsg.data1 = true
        EventBus.getDefault().post(refreshMsg)
        if (list.isNotEmpty()) {
            val tipMsg = EventMsg()
            tipMsg.mode = "multi"
            tipMsg.action = Action.HOME_INVITE_TIP
            tipMsg.data1 = true
            EventBus.getDefault().post(tipMsg)
        }
        // Queues the weather hint only while no weather is shown.
        if (weatherInfo == null) {
            runWhenReady(HomeWeatherHintRunnable(this, 9))
        }
    }

    override fun onUnreadFeedbackLoaded(list: ArrayList<UnreadFeedbackBean>) {
        // Replaces the shared list; the tip is posted only when something is unread.
        Business.unReadFeedbackList.clear()
        Business.unReadFeedbackList.addAll(list)
        if (list.isNotEmpty()) {
            val msg = EventMsg()
            msg.mode = "multi"
            msg.action = Action.HOME_UNREAD_FEEDBACK_TIP
            msg.data1 = true
            EventBus.getDefault().post(msg)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MQTT and BLE services start with the fragment; APP_FOREGROUND starts them again and
        // CLOSE_SERVER stops them.
        ServiceStarter.startMqtt(requireActivity().baseContext)
        ServiceStarter.startBle(requireActivity().baseContext)
    }

    /**
     * Runs on the main thread. Mode "single" messages are handled only when their target is
     * "HomeFragment"; every other mode goes to the broadcast branch. The data fields are cast
     * without checks, so a message carrying other types throws ClassCastException.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (msg.mode == "single") {
            if (msg.target == "HomeFragment") {
                Logger.logError(TAG, "receive msg")
                when (msg.action) {
                    Action.UPDATE_MAIN_DEVICE -> {
                        Business.mHome?.let { presenter.loadDevices(it.hid) }
                    }
                    Action.UPDATE_HOME -> {
                        Business.mHome?.let {
                            tvHome.text = it.homeName
                            // Reloads with the known version, or -1 when none is known.
                            presenter.loadHome(it.homeVersion ?: -1L, it.hid)
                        }
                    }
                    Action.UPDATE_STATUS -> {
                        Logger.logError(TAG, "UPDATE_STATUS")
                        presenter.refreshDeviceStatus(Business.enabledMainDeviceList)
                    }
                    Action.SWITCH_HOME -> {
                        Logger.logError(TAG, "SWITCH_HOME")
                        loadHomeData(false)
                    }
                    Action.HOME_CHANGE_PUSH -> run {
                        // Resets weather and load flags first so the reloaded home shows fresh
                        // weather and loads invites again.
                        weatherInfo = null
                        dataLoaded = false
                        firstLoad = true
                        weatherLoading = false
                        val hid = msg.data1 as String
                        val user = msg.data2 as String
                        val role = msg.data3 as Long
                        val current = Business.mHome
                        if (current != null) {
                            // A push about the current home reloads it; a push about another home,
                            // or one arriving with no current home, goes to updateHomeFromPush.
                            if (hid == current.hid) {
                                presenter.loadHome(current.homeVersion ?: -1L, hid)
                            } else {
                                presenter.updateHomeFromPush(role, hid, user)
                            }
                            return@run
                        }
                        presenter.updateHomeFromPush(role, hid, user)
                    }
                    Action.HOME_DELETE_PUSH -> {
                        val hid = msg.data1 as String
                        val user = msg.data2 as String
                        // After removing the home, reloads whichever home currentHomeId now
                        // resolves to: from local homes when it has a version, otherwise through
                        // loadHome with -1.
                        Business.deleteHome(hid)
                        if (currentHomeId != "") {
                            dataLoaded = false
                            val home = Business.getCurrentHome(currentHomeId)
                            if (home.homeVersion != -1L) {
                                presenter.loadLocalHomes()
                            } else {
                                presenter.loadHome(-1L, home.hid)
                            }
                        }
                    }
                    Action.SYNC_INVITE_NOTICE -> {
                        presenter.loadInvites()
                    }
                    Action.SWITCH_HOME_FRAGMENT -> {
                        // Only refreshes while weather has neither shown nor failed.
                        if (!dataLoaded) refreshRooms()
                    }
                    Action.CLOSE_SERVER -> {
                        // Stops the services started in onCreate and APP_FOREGROUND, log upload
                        // included.
                        ServiceStarter.stopMqtt(requireActivity().baseContext)
                        Logger.logError(TAG, "stopMqtt")
                        ServiceStarter.stopHeartBeat(requireActivity().baseContext)
                        Logger.logError(TAG, "stopHeartBeat")
                        ServiceStarter.stopBle(requireActivity().baseContext)
                        Logger.logError(TAG, "stopBle")
                        ServiceStarter.stopLogUpload(requireActivity().baseContext)
                        Logger.logError(TAG, "stopLogUpload")
                    }
                    else -> {}
                }
            }
        } else {
            when (msg.action) {
                // Same routing as the single-mode case, but weather and load flags are left as
                // they are.
                Action.HOME_CHANGE_PUSH -> run {
                    val hid = msg.data1 as String
                    val user = msg.data2 as String
                    val role = msg.data3 as Long
                    val current = Business.mHome
                    if (current != null) {
                        if (hid == current.hid) {
                            presenter.loadHome(current.homeVersion ?: -1L, hid)
                        } else {
                            presenter.updateHomeFromPush(role, hid, user)
                        }
                        return@run
                    }
                    presenter.updateHomeFromPush(role, hid, user)
                }
                Action.APP_FOREGROUND -> {
                    // Restarts services only while the app still tracks this fragment's activity,
                    // then forces the next refreshRooms to rebuild tabs.
                    if (HomgarApp.getInstance().containsActivity(requireActivity())) {
                        ServiceStarter.startMqtt(requireActivity().baseContext)
                        Logger.logError(TAG, "startMqtt")
                        ServiceStarter.startHeartBeat(requireActivity().baseContext)
                        Logger.logError(TAG, "startHeartBeat")
                        ServiceStarter.startBle(requireActivity().baseContext)
                        Logger.logError(TAG, "startBle")
                        ServiceStarter.startLogUpload(requireActivity().baseContext)
                        Logger.logError(TAG, "startLogUpload")
                        synchronized(lock) {
                            needsRebuild = true
                        }
                        presenter.loadInvites()
                        presenter.loadUnreadFeedback()
                    }
                }
                Action.UPDATE_HOME_FRAGMENT -> {
                    Logger.logError(TAG, "UPDATE_HOME_FRAGMENT")
                    var string = ""
                    if (msg.data1 != null) {
                        string = msg.data1 as String
                    }
                    // Ignored when data1 is "HomeFragment"; any other or missing value clears
                    // weather state, refreshes rooms and queues TaskRunnable.
                    if (string.isEmpty() || string != "HomeFragment") {
                        weatherInfo = null
                        dataLoaded = false
                        weatherLoading = false
                        refreshRooms()
                        runWhenReady(TaskRunnable(this, 13))
                    }
                }
                Action.NETWORK_CONNECTED -> {
                    // A new connection reloads the current home with refresh, which forces its
                    // version to -1.
                    loadHomeData(true)
                }
                Action.APP_LOGOUT -> {
                    Logger.logError(TAG, "APP_LOGOUT")
                }
                Action.LOG_NOTICE -> {
                    // Follows the log preference at the time of the message; onLogNotice posts
                    // this message, which this fragment also receives.
                    if (log == 1) {
                        ServiceStarter.startLogUpload(requireActivity().baseContext)
                        Logger.logError(TAG, "startLogUpload")
                    } else {
                        ServiceStarter.stopLogUpload(requireActivity().baseContext)
                        Logger.logError(TAG, "stopLogUpload")
                    }
                }
                Action.SYNC_UNREAD_FEEDBACK -> {
                    val maxMessageId        = msg.data1 as Long
                    val unreadFeedbackTime = msg.data2 as Long
                    // Appends one entry; the list is replaced wholesale only in
                    // onUnreadFeedbackLoaded.
                    Business.unReadFeedbackList.add(UnreadFeedbackBean(maxMessageId, unreadFeedbackTime))
                }
                else -> {}
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dialogs are dismissed and dropped so they do not outlive the fragment.
        agreementDialog?.dismiss()
        agreementDialog = null
        hintDialog?.dismiss()
        hintDialog = null
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches the presenter; texts are re-read from TextManager on every resume.
        presenter.view = this
        tvWeatherHint.text = TextManager.getText(StringKey.SET_LOCATION_HINT)
        headView.loadStateTexts()
        tvHome.text = Business.mHome?.homeName
        // Rooms are refreshed on resume once the home is loaded (version isn't -1), so changes made
        // while paused (a new home, a room added in its settings) show up; refreshRooms rebuilds
        // the tabs only when they differ.
        if (Business.mHome != null && Business.mHome?.homeVersion != -1L) {
            refreshRooms()
        }
        // Returns false without touching the panel when the home has no location.
        loadWeatherInfo()
    }

    /**
     * An empty hint shows the default failure text. Clearing weatherLoading lets the next
     * loadWeatherInfo retry, and a pending notice is handled even though weather failed.
     */
    override fun onWeatherFailed(hint: String) {
        ivWeatherLoadStatus.clearAnimation()
        ivWeatherLoadStatus.setImageResource(R.mipmap.img_weather_get_fail)
        if (hint.isEmpty()) {
            tvWeatherLoadStatus.text = TextManager.getText(StringKey.GET_WEATHER_FAIL)
        } else {
            tvWeatherLoadStatus.text = hint
        }
        llWeatherLoadStatus.isEnabled = true
        weatherLoading = false
        dataLoaded = true
        showNoticeEvent()
    }

    override fun onHomesLoadFailed() {
        if (weatherInfo == null) {
            runWhenReady(HomeWeatherHintRunnable(this, 1))
        }
    }

    @Synchronized
    fun loadWeatherInfo(): Boolean {
        Logger.logError(TAG, "##########getWeatherInfo########## getWeatherInfo:$weatherLoading")
        if (weatherLoading) {
            return true
        }

        val currentMHome = Business.mHome ?: return false
        // A home at exactly 0, 0 counts as having no location; a lat of 0 with a non-zero lon
        // still loads.
        if (currentMHome.lat == null || currentMHome.lon == null || currentMHome.lat == 0 && currentMHome.lon == 0) {
            return false
        }

        llNoLocation.visibility = View.GONE
        // The tag holds the hid whose weather showWeatherInfo last displayed; when it matches, the
        // old panel stays visible during the reload instead of the spinner.
        if (llWeatherLoadStatus.tag != null && (llWeatherLoadStatus.tag as String) == currentMHome.hid) {
            llWeatherLoadStatus.visibility = View.GONE
            ivWeatherLoadStatus.clearAnimation()
            llWeather.visibility = View.VISIBLE
        } else {
            tvWeatherLoadStatus.text = TextManager.getText(StringKey.GETTING_WEATHER_INFO)
            ivWeatherLoadStatus.setImageResource(R.mipmap.img_weather_getting)
            ivWeatherLoadStatus.startAnimation(getWeatherAnimation)
            llWeatherLoadStatus.visibility = View.VISIBLE
            llWeather.visibility = View.GONE
        }

        val lat = currentMHome.lat ?: 0
        val lon = currentMHome.lon ?: 0
        val weatherKey = LocalWeatherUtils.getWeatherKey(lat, lon)
        // Use cached weather when available, otherwise request it
        val curDay = if (weatherKey.isNotEmpty()) LocalWeatherUtils.getCachedCurDay(weatherKey) else null
        if (curDay != null) {
            // The cached day gets the cached current conditions attached, so updateWeatherUi can
            // take wind from them.
            curDay.current = LocalWeatherUtils.getCachedWeather(weatherKey)?.current
            showWeatherInfo(curDay)
        } else {
            Logger.logError(TAG, "##########getWeatherInfo##########")
            // Set before the request so overlapping calls return early until showWeatherInfo or
            // onWeatherFailed clears it.
            weatherLoading = true
            presenter.loadWeather(lat, lon)
        }

        return true
    }

    override fun showWeatherInfo(info: QueryWeatherInfo) {
        val latValue = Business.mHome?.lat ?: 0
        val lonValue = Business.mHome?.lon ?: 0
        val expectedKey = LocalWeatherUtils.getWeatherKey(latValue, lonValue)
        // Drops results whose key differs from the current home's location, e.g. a response that
        // arrives after switching to a home with other coordinates.
        if (info.key != expectedKey) {
            return
        }

        // Records which home the panel belongs to, for loadWeatherInfo's tag check.
        llWeatherLoadStatus.tag = Business.mHome?.hid
        llWeatherLoadStatus.visibility = View.GONE
        ivWeatherLoadStatus.clearAnimation()
        llNoLocation.visibility = View.GONE
        llWeather.visibility = View.VISIBLE
        dataLoaded = true
        weatherInfo = info
        lastWeatherInfo = LocalWeatherUtils.getCachedWeather(expectedKey)
        weatherLoading = false
        updateWeatherUi()
        showNoticeEvent()
    }

    /**
     * Redraws header, buttons and room tabs from Business.mHome, rebuilding tabs and pages only
     * when the room list changed or needsRebuild was set, then redraws weather. Returns at once
     * when the fragment is not resumed; onResume calls it again once the home is loaded.
     */
    fun refreshRooms() {
        if (!isResumed) return
        tvHome.text = Business.mHome?.homeName
        // Owners and members with rightCode 1 see the add and location buttons; INVISIBLE keeps
        // their layout space.
        if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
            btnAdd.visibility = View.VISIBLE
            btnLocation.visibility = View.VISIBLE
        } else {
            btnAdd.visibility = View.INVISIBLE
            btnLocation.visibility = View.INVISIBLE
        }
        if (isResumed) {
            val builder = tabsRoom.tabBuilder()
            // Cloned so the reordering below, which removes from list, leaves the home's own room
            // list intact.
            val list = (Business.mHome?.rooms?.clone() as ArrayList<Room>)
            // Saved order is a JSON array of room ids, stored per user and per home.
            val roomSort by PreferenceDelegate(Business.SHARE_TARGET + "-room_sort_" + Business.UID + '_' + Business.mHome?.hid, "")
            val at: ArrayList<Room> = if (list.size != 0) {
                val roomSorts = Gson().fromJson<ArrayList<String>>(roomSort, object : TypeToken<ArrayList<String>>() {}.type)
                // Rooms named in the saved order come first in that order, then the rest in their
                // original order. Example: rooms A, B, C with saved [C, A] give C, A, B; saved ids
                // no longer present are skipped.
                if (roomSorts != null && roomSorts.size != 0) {
                    val at = ArrayList<Room>()
                    roomSorts.forEach { ridSave ->
                        var i = 0
                        while (i < list.size) {
                            if (ridSave == list[i].rid) {
                                at.add(list[i])
                                list.removeAt(i)
                                // No i++ after removal, since the next room has shifted into index
                                // i.
                                continue
                            }
                            i++
                        }
                    }
                    at.addAll(list)
                    at
                } else list
            } else {
                ArrayList()
            }

            // Reads and clears needsRebuild under the lock; a pending rebuild makes same false,
            // which skips the comparison below.
            var same = synchronized(lock) {
                when (needsRebuild) {
                    false -> true
                    true -> {
                        needsRebuild = false
                        false
                    }
                }
            }
            // Tabs are rebuilt unless the rooms match the last shown ones
            if (same && at.size == lastRooms.size) {
                for (i in at.indices) {
                    val room1 = at[i]
                    val room2 = lastRooms[i]
                    // Rooms match only when id, name and devices are equal pairwise in order, so a
                    // reorder alone triggers a rebuild.
                    if (room1.rid != room2.rid || room1.roomName != room2.roomName || room1.devices != room2.devices) {
                        same = false
                        break
                    }
                }
            } else {
                same = false
            }

            val string = TextManager.getText(StringKey.ALL_DEVICES)

            Logger.logError(TAG, "RoomFragment same:$same")

            if (!same) {
                // The listener is detached while tabs are rebuilt and the page restored, so
                // selection callbacks during the rebuild cannot overwrite currentRoom before it is
                // read below.
                tabsRoom.removeOnTabSelectedListener(this)
                if (!same) {
                    // Clearing and notifying first makes the pager drop the old pages before new
                    // ones are added.
                    roomFragments.clear()
                    adapter.notifyDataSetChanged()
                }
                tabsRoom.reset()
                val num = at.size
                // Inclusive range: num rooms give num + 1 tabs and pages, e.g. 3 rooms make tabs 0
                // to 3, with tab 0 for all devices.
                for (index in 0..num) {
                    builder.setColor(
                        resources.getColor(R.color.color_8d9299),
                        resources.getColor(R.color.color_17181a)
                    )
                    builder.setTextSize(
                        DensityUtils.spToPx(appContext, 15),
                        DensityUtils.spToPx(appContext, 15)
                    )

                    val typeface = Typeface.DEFAULT
                    val typeface2 = Typeface.DEFAULT_BOLD

                    builder.setTypeface(typeface, typeface2)

                    val tab = if (index == 0) {
                        builder.setText(TextManager.getText(StringKey.ALL_DEVICES))
                        builder.build(appContext)
                    } else {
                        builder.setText(at[index - 1].roomName)
                        builder.build(appContext)
                    }

                    tabsRoom.addTab(tab)
                    // Inside this branch same is false, so each tab gets a new RoomFragment; the
                    // all-devices page carries no room argument.
                    if (!same || roomFragments.isEmpty()) {
                        val bundle = Bundle()
                        if (index != 0) {
                            bundle.putParcelable("room", at[index - 1])
                        }
                        val roomFragment = RoomFragment()
                        roomFragment.arguments = bundle
                        roomFragments.add(roomFragment)
                    }
                }
                val dpToPxSize = DensityUtils.dpToPx(appContext, 13)
                val drawable = resources.getDrawable(R.mipmap.img_indicator)
                val colorCircleDrawable = ColorCircleDrawable(
                    drawable,
                    DensityUtils.dpToPx(appContext, 36),
                    DensityUtils.dpToPx(appContext, 6)
                )
                tabsRoom.setIndicator(colorCircleDrawable)
                tabsRoom.setMode(QMUITabSegment.MODE_SCROLLABLE)
                tabsRoom.setItemSpaceInScrollMode(dpToPxSize)
                adapter.notifyDataSetChanged()
                btnManageRoom.visibility = View.VISIBLE
                lastRooms.clear()
                // These copies become the baseline for the next comparison and for onTabSelected.
                for (room in at) {
                    lastRooms.add(room.copy())
                }

                // Restores the saved room: "hid_rid" of the current home maps to 1 plus its index
                // in lastRooms. Another home's id, a missing room or a value that does not split
                // into exactly two parts selects page 0. Example: "h1_r2" with r2 at lastRooms[1]
                // selects page 2.
                val lastRoomId = currentRoom
                if (lastRoomId.isEmpty()) {
                    vpRoom.currentItem = 0
                } else {
                    val split = lastRoomId.split("_")
                    if (split.size != 2) {
                        vpRoom.currentItem = 0
                    } else {
                        val homeId = split[0]
                        val roomId = split[1]
                        if (homeId == Business.mHome?.hid) {
                            var index = -1
                            for (i in 0 until lastRooms.size) {
                                if (lastRooms[i].rid == roomId) {
                                    index = (i + 1)
                                    break
                                }
                            }
                            if (index == -1 || roomFragments.size <= index) {
                                vpRoom.currentItem = 0
                            } else {
                                vpRoom.currentItem = index
                            }
                        } else {
                            vpRoom.currentItem = 0
                        }
                    }
                }
                tabsRoom.addOnTabSelectedListener(this@HomeFragment)
            }
            // Updating the first tab's text redraws the strip (notifyDataChanged), after any rebuild.
            tabsRoom.updateTabText(0, string)
        }
        // Weather is redrawn after every call that gets past the resumed check.
        updateWeatherUi()
    }

    override fun onLogNotice() {
        val msg = EventMsg()
        msg.mode = "multi"
        msg.action = Action.LOG_NOTICE
        EventBus.getDefault().post(msg)
    }

    /**
     * Fills wind, icon, temperature and rain from weatherInfo; does nothing until weather is shown
     * or while not resumed. Wind comes from current conditions, and from the first daily item only
     * when current is null.
     */
    private fun updateWeatherUi() {
        if (weatherInfo == null || !isResumed) {
            return
        }
        dataLoaded = true
        var isWindValSet = false
        weatherInfo?.let {
            it.current?.let {
                val windSpeed = if (it.windSpeedKmph.isNotEmpty()) {
                    var speed = it.windSpeedKmph.toFloat()
                    if (Business.mHome?.lengthUnit == 1) {
                        // lengthUnit 1 converts km/h to mph: 16 km/h becomes 9.94, shown as 10
                        // after half-up rounding.
                        speed /= 1.609334f
                    }
                    speed
                } else {
                    0f
                }

                // Each compass code maps to a localized label and a rotation for the wind icon,
                // e.g. NE to 225 degrees; an unknown code is shown as is with rotation 0.
                val (windDirection, windDirectionValue) = when (it.windDir) {
                    "N" -> TextManager.getText(StringKey.WIND_N) to 180f
                    "S" -> TextManager.getText(StringKey.WIND_S) to 0f
                    "W" -> TextManager.getText(StringKey.WIND_W) to 90f
                    "E" -> TextManager.getText(StringKey.WIND_E) to 270f
                    "NW" -> TextManager.getText(StringKey.WIND_NW) to 135f
                    "NE" -> TextManager.getText(StringKey.WIND_NE) to 225f
                    "SW" -> TextManager.getText(StringKey.WIND_SW) to 45f
                    "SE" -> TextManager.getText(StringKey.WIND_SE) to 315f
                    "WNW" -> TextManager.getText(StringKey.WIND_WNW) to 112.5f
                    "WSW" -> TextManager.getText(StringKey.WIND_WSW) to 67.5f
                    "SSW" -> TextManager.getText(StringKey.WIND_SSW) to 22.5f
                    "SSE" -> TextManager.getText(StringKey.WIND_SSE) to 337.5f
                    "ESE" -> TextManager.getText(StringKey.WIND_ESE) to 292.5f
                    "ENE" -> TextManager.getText(StringKey.WIND_ENE) to 247.5f
                    "NNW" -> TextManager.getText(StringKey.WIND_NNW) to 157.5f
                    "NNE" -> TextManager.getText(StringKey.WIND_NNE) to 202.5f
                    else -> {
                        it.windDir to 0f
                    }
                }

                val unitWindSpeed: String
                if (Business.mHome?.lengthUnit != 1) {
                    unitWindSpeed = TextManager.getText(StringKey.UNIT_WIND_SPEED_KPH)
                } else {
                    unitWindSpeed = TextManager.getText(StringKey.UNIT_WIND_SPEED_MPH)
                }
                tvWind.text = "$windDirection${' '}${windSpeed.toBigDecimal().setScale(0, BigDecimal.ROUND_HALF_UP).toInt()}${unitWindSpeed}"
                ivWind.rotation = windDirectionValue
                isWindValSet = true
            }
        }
        weatherInfo?.let { weatherInfo ->
            weatherInfo.daily?.let { weatherInfoDaily ->
                // Fall back to the cached hourly forecast
                if (weatherInfo.hourly == null
                    && lastWeatherInfo?.hourly != null
                ) {
                    weatherInfo.hourly = lastWeatherInfo?.hourly
                }
                if (weatherInfoDaily.items.isNotEmpty()) {
                    val queryDay = weatherInfoDaily.items[0]
                    try {
                        // Parsed only to check the id is numeric; a non-numeric id throws and the
                        // icon is skipped.
                        queryDay.weatherId.toInt()
                        // isDay is worked out from firstItemTime with the day's sunrise and sunset
                        // and passed to loadWeatherIcon with the id.
                        val isDay = LocalWeatherUtils.isWithinSunHours(
                            weatherInfoDaily.firstItemTime,
                            queryDay.sunrise,
                            queryDay.sunset
                        )
                        loadWeatherIcon(appContext, this, ivWeather, queryDay.weatherId, isDay)
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                    try {
                        val todayMaxTemp = weatherInfo.todayMaxTemp
                        val todayMinTemp = weatherInfo.todayMinTemp
                        // Temperatures are taken as Fahrenheit: unit 1 shows them as is, otherwise
                        // they are converted and rounded half-up, e.g. 77 gives 25 and 33 gives
                        // 0.56, shown as 1.
                        tvTemperature.text = if (Business.mHome?.temperatureUnit == 1) {
                            val unitTemperatureFahrenheit =
                                TextManager.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
                            "$todayMaxTemp${unitTemperatureFahrenheit}/$todayMinTemp${unitTemperatureFahrenheit}"
                        } else {
                            val unitTemperatureCelsius =
                                TextManager.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
                            val maxCelsius = BigDecimal((todayMaxTemp - 32) / 1.8)
                                .setScale(0, BigDecimal.ROUND_HALF_UP).toInt()
                            val minCelsius = BigDecimal((todayMinTemp - 32) / 1.8)
                                .setScale(0, BigDecimal.ROUND_HALF_UP).toInt()
                            "${maxCelsius}${unitTemperatureCelsius}/${minCelsius}${unitTemperatureCelsius}"
                        }

                    } catch (e2: NumberFormatException) {
                        e2.printStackTrace()
                    }
                    // Fallback wind from the first daily item, with the same conversion and
                    // direction table, when current conditions were absent.
                    if (!isWindValSet) {
                        var windSpeed: Float
                        if (queryDay.windSpeedKmph.isNotEmpty()) {
                            windSpeed = queryDay.windSpeedKmph.toFloat()
                            if (Business.mHome?.lengthUnit == 1) {
                                windSpeed /= 1.609334f
                            }
                        } else {
                            windSpeed = 0f
                        }
                        val (windDirection, windDirectionValue) = when (queryDay.windDir) {
                            "N" -> TextManager.getText(StringKey.WIND_N) to 180f
                            "S" -> TextManager.getText(StringKey.WIND_S) to 0f
                            "W" -> TextManager.getText(StringKey.WIND_W) to 90f
                            "E" -> TextManager.getText(StringKey.WIND_E) to 270f
                            "NW" -> TextManager.getText(StringKey.WIND_NW) to 135f
                            "NE" -> TextManager.getText(StringKey.WIND_NE) to 225f
                            "SW" -> TextManager.getText(StringKey.WIND_SW) to 45f
                            "SE" -> TextManager.getText(StringKey.WIND_SE) to 315f
                            "WNW" -> TextManager.getText(StringKey.WIND_WNW) to 112.5f
                            "WSW" -> TextManager.getText(StringKey.WIND_WSW) to 67.5f
                            "SSW" -> TextManager.getText(StringKey.WIND_SSW) to 22.5f
                            "SSE" -> TextManager.getText(StringKey.WIND_SSE) to 337.5f
                            "ESE" -> TextManager.getText(StringKey.WIND_ESE) to 292.5f
                            "ENE" -> TextManager.getText(StringKey.WIND_ENE) to 247.5f
                            "NNW" -> TextManager.getText(StringKey.WIND_NNW) to 157.5f
                            "NNE" -> TextManager.getText(StringKey.WIND_NNE) to 202.5f
                            else -> {
                                queryDay.windDir to 0f
                            }
                        }
                        tvWind.text =
                            "$windDirection${' '}${windSpeed.toBigDecimal().setScale(0, BigDecimal.ROUND_HALF_UP).toInt()}${
                                if (Business.mHome?.lengthUnit != 1) TextManager.getText(
                                    StringKey.UNIT_WIND_SPEED_KPH
                                ) else TextManager.getText(StringKey.UNIT_WIND_SPEED_MPH)
                            }"
                        ivWind.rotation = windDirectionValue
                    }
                    tvChanceOfRain.text = "${weatherInfo.todayChanceOfRain}%"
                }
            }
        }
    }


    /**
     * Handles a notice left in Business.noticeMsg, called once weather has shown or failed. A home
     * invitation opens HomeManagementFragment; an EventFragment notice is consumed and becomes a
     * DEVICE_ALARM broadcast only for the listed alarm ids. Notices for other targets stay
     * pending.
     */
    fun showNoticeEvent() {
        val noticeMsg = Business.noticeMsg ?: return
        when (noticeMsg.target) {
            "HomeInvitationFragment" -> {
                startFragment(HomeManagementFragment().apply { arguments = null })
                Business.noticeMsg = null
            }
            "EventFragment" -> {
                val deviceId = noticeMsg.data1 as String
                val pid = noticeMsg.data2 as Int
                val event = noticeMsg.data3 as String
                Business.noticeMsg = null
                if (pid == EventCatalog.waterLeakAlarm.code || pid == EventCatalog.highTemperatureWarning.code || pid == EventCatalog.lowTemperatureWarning.code || pid == EventCatalog.freeze.code ||
                        pid == EventCatalog.highHumidity.code || pid == EventCatalog.lowHumidity.code || pid == EventCatalog.waterShortageAlarm.code || pid == EventCatalog.co2Excessive.code ||
                        pid == EventCatalog.valveFailure.code) {
                    val msg = EventMsg()
                    msg.mode = "multi"
                    msg.action = Action.DEVICE_ALARM
                    msg.data1 = deviceId
                    msg.data2 = pid
                    msg.data3 = event
                    msg.data6 = noticeMsg.data6
                    msg.data7 = noticeMsg.data7
                    // data4 and data5 are copied only as a pair.
                    if (noticeMsg.data4 != null && noticeMsg.data5 != null) {
                        msg.data4 = noticeMsg.data4
                        msg.data5 = noticeMsg.data5
                    }
                    EventBus.getDefault().post(msg)
                }
            }
        }
    }

    /**
     * Switches to the home currentHomeId names and starts loading it. refresh true sets its
     * version to -1, which sends it to presenter.loadHome with a loading indicator; otherwise a
     * known version loads local homes and queues the weather hint. Device state and weather flags
     * are cleared first, so views and callbacks start from nothing.
     */
    fun loadHomeData(refresh: Boolean) {
        weatherInfo = null
        dataLoaded = false
        firstLoad = true
        weatherLoading = false
        val current = Business.getCurrentHome(currentHomeId).apply {
            if (refresh) homeVersion = -1L
        }
        Business.mHome = current
        Business.deviceList.clear()

        Business.statusList.apply {
            // Each status entry is interrupted, then the list is emptied.
            forEach { it.interrupt() }
            clear()
        }
        // Panel visibility changes only while resumed; otherwise onResume's loadWeatherInfo sets
        // the panel later.
        if (isResumed) {
            llWeather.visibility = View.GONE
            val home = Business.mHome
            // Same rule as loadWeatherInfo: a missing coordinate or 0, 0 shows the no-location
            // panel.
            if (home != null && home.lat != null && home.lon != null && !(home.lat == 0 && home.lon == 0)) {
                tvWeatherLoadStatus.text = TextManager.getText(StringKey.GETTING_WEATHER_INFO)
                ivWeatherLoadStatus.setImageResource(R.mipmap.img_weather_getting)
                ivWeatherLoadStatus.startAnimation(getWeatherAnimation)
                llWeatherLoadStatus.visibility = View.VISIBLE
                llWeather.visibility = View.GONE
                llNoLocation.visibility = View.GONE
            } else {
                llWeather.visibility = View.GONE
                llWeatherLoadStatus.visibility = View.GONE
                ivWeatherLoadStatus.clearAnimation()
                llNoLocation.visibility = View.VISIBLE
            }
            tvWeatherHint.text = TextManager.getText(StringKey.SET_LOCATION_HINT)
        }
        // Expanded without animation so the header is fully visible for the new home.
        appBar.setExpanded(true, false)
        if (current.homeVersion != -1L) {
            presenter.loadLocalHomes()
            runWhenReady(HomeWeatherHintRunnable(this, 0))
        } else {
            showLoading(true)
            presenter.loadHome(-1L, current.hid)
        }
        // Tells RoomFragment pages to expand their views.
        val msg = EventMsg()
        msg.mode = "single"
        msg.target = "RoomFragment"
        msg.action = Action.EXPANDED_VIEW
        EventBus.getDefault().post(msg)
    }

    companion object
}
