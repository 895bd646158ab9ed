/*
 * Shows a pull-to-refresh list of device events that can be narrowed by device and by event type.
 * The fragment owns one events list that the adapter also displays. Presenter callbacks pass
 * incoming events through filterEvents, merge them into that list, hand it back with setEvents,
 * then set load-more and the empty hint. queryMode switches between the plain list and the filter
 * panel: the query button opens the panel on the first press and runs a filtered query on the
 * next. Picks from the device and type picker fragments come back as registered effects, and
 * EventBus messages either trigger a reload or mark one as pending in needsReload.
 */
package com.lorrotor.homgar.ui.fragment.device

import adapter.SpEventAdapter
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.EventBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventDeviceEffect
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.msg.EventTypeEffect
import com.lorrotor.homgar.msg.ShowEventFilter
import com.lorrotor.homgar.presenter.EventPresenter
import com.lorrotor.homgar.ui.widget.HomgarFooter
import com.lorrotor.homgar.ui.widget.HomgarHeader
import com.lorrotor.homgar.ui.widget.dialog.EventShowDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import events.EventCatalog
import app.device.mvp.EventView
import app.ui.ClickBinder
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.util.Comparator

import com.scwang.smart.refresh.layout.constant.RefreshState
import org.greenrobot.eventbus.Subscribe
import com.qmuiteam.qmui.arch.effect.QMUIFragmentEffectHandler
/**
 * 事件
 *
 */
class EventFragment : BaseMvpFragment<EventPresenter>(), EventView {
    /**
     * In mode 1, pressing the query button runs the filtered query instead of opening the panel.
     */
    private var queryMode = 0 // 0: 正常, 1: 選擇設備或種類
    /**
     * Set when a reload message arrives while the page is hidden, or after the home device list
     * changes. Only SWITCH_EVENT_FRAGMENT reads it, and clears it before reloading.
     */
    private var needsReload = false
    @JvmField
    val events: ArrayList<EventBean> = ArrayList()
    lateinit var adapter: SpEventAdapter
    @JvmField
    var devicePanel: DevicePanel? = null
    @JvmField
    var eventType: EventCatalog.Event? = null
    private lateinit var headView: HomgarHeader
    private lateinit var footerView: HomgarFooter
    private lateinit var topbar: RelativeLayout
    lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var lvEvent: ListView
    private lateinit var btnQuery: ImageButton
    private lateinit var btnDismiss: ImageButton
    private lateinit var llQuery: LinearLayout
    private lateinit var tvDevice: TextView
    private lateinit var tvTitle: TextView
    private lateinit var tvType: TextView
    private lateinit var tabDevice: TextView
    private lateinit var tabType: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var llHint: LinearLayout
    private lateinit var tvHint: TextView

    companion object {
        const val REQUEST_CODE = 0
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        registerEffect(
            this,
            object : QMUIFragmentEffectHandler<EventDeviceEffect>() { // 訂閱設備
                override fun handleEffect(effect: EventDeviceEffect) {
                    // Skips the requery when the pick has not changed: both are null, or both are
                    // set with equal IDs. Picking the same device again does not clear and refetch
                    // the list.
                    if (devicePanel == null && effect.device == null) return
                    if (devicePanel != null && effect.device != null && devicePanel!!.ID == effect.device!!.ID) return
                    devicePanel = effect.device
                    updateFilterViews()
                    // The click waits until the transition animation ends. If queryMode is 1 it
                    // runs the filtered query; in mode 0 it only opens the panel.
                    runAfterAnimation { btnQuery.performClick() }
                }

                override fun shouldHandleEffect(effect: EventDeviceEffect): Boolean {
                    return true
                }
            }
        )
        registerEffect(
            this,
            object : QMUIFragmentEffectHandler<EventTypeEffect>() { // 訂閱選擇類型效果
                override fun handleEffect(effect: EventTypeEffect) {
                    if (eventType == null && effect.event == null) return
                    // Same no-change rule as the device handler, but it compares type codes.
                    if (eventType != null && effect.event != null && eventType!!.code == effect.event!!.code) return
                    eventType = effect.event
                    updateFilterViews()
                    runAfterAnimation { btnQuery.performClick() }
                }

                override fun shouldHandleEffect(effect: EventTypeEffect): Boolean {
                    return true
                }
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before initView, so the adapter shares the events list from the start.
        this.adapter = SpEventAdapter(this.appContext, this.events)
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_event
    }

    override fun initData() {
        ClickBinder.bind(btnBack) { popBackStack() }
        ClickBinder.bind(btnQuery) {
            // The first press only opens the panel. A later press clears the list and queries,
            // falling back to the unfiltered initial load when neither filter is set.
            if (queryMode == 0) {
                queryMode = 1
                updateFilterViews()
            } else {
                if (devicePanel == null && eventType == null) {
                    events.clear()
                    adapter.setEvents(events)
                    // Load-more is off here because the list was just cleared. Later callbacks
                    // turn it on once the list holds events.
                    refreshLayout.setEnableLoadMore(events.size != 0)
                    presenter.loadInitialEvents()
                } else {
                    events.clear()
                    adapter.setEvents(events)
                    refreshLayout.setEnableLoadMore(events.size != 0)
                    var handled = false
                    if (devicePanel != null) {
                        val id = devicePanel!!.ID
                        // The ID is split on underscores. Two parts give mid and addr, three parts
                        // add id2, and any other count uses only the first part with addr 0.
                        // Example: "A1_2_7" queries mid A1, addr 2, id2 7; "A1_2" gives addr 2 and
                        // a null id2.
                        val split = id.split("_")
                        val n = split.size
                        val mid: String
                        var addr = 0
                        var id2: Int? = null
                        if (n != 2) {
                            if (n == 3) {
                                mid = split[0]
                                addr = split[1].toInt()
                                id2 = split[2].toInt()
                            } else {
                                mid = split[0]
                            }
                        } else {
                            mid = split[0]
                            addr = split[1].toInt()
                        }
                        presenter.queryEvents(eventType?.code, mid, addr, id2, null)
                        handled = true
                    }
                    // Reached only when no device is selected, so the query uses the type code
                    // alone.
                    if (!handled) {
                        presenter.queryEvents(eventType?.code, null, null, null, null)
                    }
                }
            }
        }
        ClickBinder.bind(btnDismiss) {
            queryMode = 0
            updateFilterViews()
        }
        ClickBinder.bind(tvDevice) { startFragment(EventDeviceSelectFragment()) }
        ClickBinder.bind(tvType) { startFragment(EventTypeSelectFragment()) }
        // Pull-down refresh calls loadInitialEvents, which takes no filter arguments, even while
        // the panel is open.
        refreshLayout.setOnRefreshListener(OnRefreshListener { presenter.loadInitialEvents() })
        refreshLayout.setOnLoadMoreListener { loadMoreEvents() }
        // Tapping an event's text opens a dialog titled with its category, showing the text and a
        // single OK button.
        adapter.listener = SpEventAdapter.TextCallback { text, category ->
            val builder = EventShowDialog.DialogBuilder(appContext)
            builder.setTitle(category)
            builder.dialog.hintView.setText(text)
            builder.setSingleButton(TextManager.getText(StringKey.BUTTON_OK_TEXT))
            builder.fitHintGravity().show()
        }
    }

    override fun initView() {
        // A new presenter is made each time the view is built, and onResume assigns its view
        // again.
        presenter = EventPresenter()
        presenter.view = this
        topbar = requireView().findViewById(R.id.topbar)
        refreshLayout = requireView().findViewById(R.id.refreshLayout)
        lvEvent = requireView().findViewById(R.id.lvEvent)
        btnQuery = requireView().findViewById(R.id.btnQuery)
        btnDismiss = requireView().findViewById(R.id.btnDismiss)
        llQuery = requireView().findViewById(R.id.llQuery)
        tvDevice = requireView().findViewById(R.id.tvDevice)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvType = requireView().findViewById(R.id.tvType)
        tabDevice = requireView().findViewById(R.id.tabDevice)
        tabType = requireView().findViewById(R.id.tabType)
        btnBack = requireView().findViewById(R.id.btnBack)
        llHint = requireView().findViewById(R.id.llHint)
        tvHint = requireView().findViewById(R.id.tvHint)
        headView = HomgarHeader(appContext)
        headView.init()
        footerView = HomgarFooter(appContext)
        headView.loadStateTexts()
        footerView.loadStateTexts()
        refreshLayout.setRefreshHeader(headView)
        refreshLayout.setRefreshFooter(footerView)
        // Runs before the adapter is attached. In mode 0 it clears the filters and starts
        // loadEvents(0, 0, 0).
        updateFilterViews()
        lvEvent.adapter = adapter
        // Load-more stays off until the list holds an event, because loadMoreEvents pages from the
        // list's first and last timestamps.
        refreshLayout.setEnableLoadMore(!events.isEmpty())
        refreshLayout.setEnableRefresh(true)
    }

    override fun onResume() {
        super.onResume()
        this.presenter.view = this
        // Also runs on return from the device or type picker. In mode 1 it only refreshes the
        // labels; in mode 0 it clears the list and reloads from scratch.
        updateFilterViews()
        Logger.logError(this.TAG, "onResume, isVisibleToUser:$isVisibleToUser")
        this.tvTitle.setText(TextManager.getText(StringKey.EVENT_TITLE))
        this.tvHint.setText(TextManager.getText(StringKey.NO_EVENT_HINT))
    }

    /**
     * EventBus handler. "multi" messages follow status or device-list changes, and messages
     * targeted at EventFragment arrive when the user switches to this page.
     */
    @Subscribe
    fun dealEventMsg(msg: EventMsg) {
        if ("multi" == msg.mode) {
            if (msg.action == Action.UPDATE_STATUS_COMPLETE) {
                Logger.logError(this.TAG, "UPDATE_STATUS_COMPLETE")
                // Reloads at once only when the page is on screen and in normal mode; when hidden,
                // it defers through needsReload. If the panel is open while visible, the message
                // has no effect.
                if (isResumed && isVisibleToUser) {
                    if (queryMode == 0) {
                        events.clear()
                        adapter.setEvents(events)
                        devicePanel = null
                        eventType = null
                        this.presenter.loadInitialEvents() // 初始化
                    }
                } else {
                    needsReload = true
                }
            } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                if (Business.deviceList.isEmpty()) {
                    // Gives the adapter a new empty list but leaves the events field unchanged.
                    adapter.setEvents(ArrayList())
                } else {
                    this.adapter.notifyDataSetChanged()
                    needsReload = true
                }
            }
        } else if ("EventFragment" == msg.target) {
            if (msg.action == Action.SWITCH_EVENT_FRAGMENT) { // 切換到事件頁面
                headView.loadStateTexts()
                footerView.loadStateTexts()
                // Leaves filter mode directly instead of through updateFilterViews, so no
                // ShowEventFilter is posted and no loadEvents call starts here.
                if (queryMode == 1) {
                    queryMode = 0
                    llQuery.visibility = View.GONE
                    btnDismiss.visibility = View.GONE
                    topbar.setBackgroundResource(R.color.bg_app)
                    devicePanel = null
                    eventType = null
                    events.clear()
                    adapter.setEvents(events)
                    refreshLayout.setEnableLoadMore(events.size != 0)
                }
                if (isResumed && this.isVisibleToUser) {
                    // An empty, unfiltered list counts as a first visit. Otherwise, a pending
                    // needsReload resets the filters and reloads once.
                    if (devicePanel == null && eventType == null && events.isEmpty()) { // 第一次加載
                        this.presenter.loadInitialEvents()
                    } else if (needsReload) { // 需要重新加載
                        needsReload = false
                        events.clear()
                        adapter.setEvents(events)
                        refreshLayout.setEnableLoadMore(events.size != 0)
                        devicePanel = null
                        eventType = null
                        this.presenter.loadInitialEvents()
                    }
                }
            }
        }
    }

    /**
     * Appends a page, then sorts the whole list newest-first, so the result does not depend on the
     * order in which pages arrive.
     */
    override fun showEvents(events: ArrayList<EventBean>) {
        filterEvents(events)
        this.events.addAll(events)
        if (this.events.size > 1) {
            this.events.sortWith(NewestFirstComparator())
        }
        this.adapter.setEvents(this.events)
        // Ends the load-more footer after a 400 ms delay.
        this.refreshLayout.finishLoadMore(400)
        this.refreshLayout.setEnableLoadMore(!this.events.isEmpty())
        if (this.events.isEmpty()) {
            this.llHint.visibility = View.VISIBLE
        } else {
            this.llHint.visibility = View.GONE
        }
    }

    /**
     * newCount picks the path. With no filter, 50 or more clears the list and reloads from offset
     * 0 instead of merging. Fewer are filtered and inserted at the top, unless the list is empty,
     * in which case a full load is requested. With a filter set, 50 or more replaces the list with
     * the given events, fewer are prepended, and zero changes nothing.
     */
    override fun refreshEvents(newCount: Int, events: ArrayList<EventBean>) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh(400)
        }
        if (devicePanel == null && eventType == null) {
            if (newCount > 0) {
                if (newCount >= 50) {
                    this.events.clear()
                    adapter.setEvents(this.events)
                    presenter.loadEvents(0, 0, 0)
                    refreshLayout.setEnableLoadMore(!this.events.isEmpty())
                    // The list was just cleared before the reload request, so this usually shows
                    // the hint.
                    if (this.events.isEmpty()) {
                        this.llHint.visibility = View.VISIBLE
                    } else {
                        this.llHint.visibility = View.GONE
                    }
                } else {
                    if (this.events.isEmpty() && newCount < 50) {
                        presenter.loadEvents(0, 0, 0)
                    } else {
                        filterEvents(events)
                        // Inserted at the top without sorting, unlike prependEvents.
                        this.events.addAll(0, events)
                        adapter.setEvents(this.events)
                        refreshLayout.setEnableLoadMore(!this.events.isEmpty())
                        if (this.events.isEmpty()) {
                            this.llHint.visibility = View.VISIBLE
                        } else {
                            this.llHint.visibility = View.GONE
                        }
                    }
                }
            } else if (this.events.isEmpty()) {
                presenter.loadEvents(0, 0, 0)
            }
        } else if (newCount > 0) {
            if (newCount >= 50) {
                this.events.clear()
            }
            filterEvents(events)
            this.events.addAll(0, events)
            adapter.setEvents(this.events)
            refreshLayout.setEnableLoadMore(!this.events.isEmpty())
            if (this.events.isEmpty()) {
                this.llHint.visibility = View.VISIBLE
            } else {
                this.llHint.visibility = View.GONE
            }
        }
    }

    override fun appendEvents(newEvents: ArrayList<EventBean>) {
        if (this.refreshLayout.state == RefreshState.Loading) {
            this.refreshLayout.finishLoadMore(400)
        }
        // filterEvents shrinks newEvents itself, so the size check below compares against what was
        // actually added. Example: the list is empty and 5 events arrive, of which 2 are dropped;
        // events.size and newEvents.size are both 3, so the list scrolls to the top.
        filterEvents(newEvents)
        this.events.addAll(newEvents)
        this.adapter.setEvents(this.events)
        // 列表原為空時滾動到頂部
        if (this.events.size == newEvents.size) this.lvEvent.setSelection(0)
        this.refreshLayout.setEnableLoadMore(!this.events.isEmpty())
        if (this.events.isEmpty()) {
            this.llHint.visibility = View.VISIBLE
        } else {
            this.llHint.visibility = View.GONE
        }
    }

    override fun prependEvents(newEvents: ArrayList<EventBean>) {
        filterEvents(newEvents)
        events.addAll(0, newEvents)
        if (events.size > 1) {
            // The merged list is sorted newest-first.
            events.sortWith(NewestFirstComparator2())
        }
        adapter.setEvents(events)
        // Called without first checking isRefreshing, unlike refreshEvents.
        refreshLayout.finishRefresh(400)
        refreshLayout.setEnableLoadMore(!events.isEmpty())
        if (events.isEmpty()) {
            llHint.visibility = View.VISIBLE
        } else {
            llHint.visibility = View.GONE
        }
    }

    // 移除設備已不存在或不應顯示的事件
    fun filterEvents(events: ArrayList<EventBean>) {
        // The index advances only when an event is kept, because removeAt shifts the rest left.
        // Example with [gone, ok]: at i=0, gone is removed, ok moves to index 0 and is checked at
        // i=0, then i becomes 1.
        var i = 0
        while (i < events.size) {
            // An addr of 0 looks the device up as a main device by mid alone; any other addr looks
            // it up as a sub-device of mid.
            if ((if (events[i].addr == 0) Business.getMainDevice(events[i].mid)
                else Business.getSubDevice(events[i].mid, events[i].addr))
                == null
            ) {
                events.removeAt(i)
                continue
            }
            // Even when the device exists, the event is dropped if EventCatalog does not recognise
            // it.
            if (!EventCatalog.isKnownEvent(events[i])) {
                events.removeAt(i)
                continue
            }
            i++
        }
    }

    override fun onLoadError(errorMsg: String) {
        super.onLoadError(errorMsg)
        // Passing false ends the header or footer animation in its failed state. Each one is
        // finished only if it is running.
        if (this.refreshLayout.isRefreshing()) {
            this.refreshLayout.finishRefresh(false)
        }
        if (this.refreshLayout.state == RefreshState.Loading) {
            this.refreshLayout.finishLoadMore(false)
        }
    }

    override fun loadMoreEvents() {
        // An empty list restarts from offset 0. Otherwise it sends the count as the offset, plus
        // the last and first timestamps, which are the oldest and newest when the list is
        // newest-first. Example: timestamps [300, 200, 100] give loadEvents(3, 100, 300).
        if (events.isEmpty()) {
            presenter.loadEvents(0, 0, 0)
        } else {
            presenter.loadEvents(events.size, events[events.size - 1].timestamp, events[0].timestamp)
        }
    }

    fun updateFilterViews() {
        // Mode 0 is a full reset: the filters are cleared and the list is emptied and reloaded.
        // Mode 1 only shows the panel and updates its labels, keeping the current list.
        when (queryMode) {
            0 -> {
                btnDismiss.visibility = View.GONE
                llQuery.visibility = View.GONE
                topbar.setBackgroundResource(R.color.bg_app)
                postEvent(ShowEventFilter(false))
                devicePanel = null
                eventType = null
                events.clear()
                adapter.setEvents(events)
                refreshLayout.setEnableLoadMore(!events.isEmpty())
                presenter.loadEvents(0, 0, 0)
            }

            1 -> {
                tabDevice.text = TextManager.getText(StringKey.DEVICE_TEXT)
                tabType.text = TextManager.getText(StringKey.EVENT_TYPE)
                btnDismiss.visibility = View.VISIBLE
                llQuery.visibility = View.VISIBLE
                topbar.setBackgroundResource(R.color.white)
                postEvent(ShowEventFilter(true))
                if (devicePanel != null) {
                    tvDevice.text = devicePanel!!.getEventDisplayName(true)
                } else {
                    tvDevice.text = TextManager.getText(StringKey.EVENT_ALL)
                }
                if (eventType != null) {
                    // A type code of 0 shows as all, the same as having no type selected.
                    if (eventType!!.code == 0) {
                        tvType.text = TextManager.getText(StringKey.EVENT_ALL)
                    } else {
                        tvType.text = eventType!!.name
                    }
                } else {
                    tvType.text = TextManager.getText(StringKey.EVENT_ALL)
                }
            }
        }
    }

    /**
     * The arguments are swapped so that larger timestamps sort first. compareValues(200, 100) is
     * positive, so an event at 100 goes after one at 200.
     */
    class NewestFirstComparator : Comparator<EventBean> {
        override fun compare(event1: EventBean, event2: EventBean): Int {
            return compareValues(event2.timestamp, event1.timestamp)
        }
    }

    /**
     * Same descending order as NewestFirstComparator; prependEvents uses it.
     */
    class NewestFirstComparator2 : Comparator<EventBean> {
        override fun compare(event1: EventBean, event2: EventBean): Int {
            return compareValues(event2.timestamp, event1.timestamp)
        }
    }
}
