/*
 * Shows device events in a pull-to-refresh list, with an optional query panel that narrows the
 * list to one device and one event type. Device and type choices come back from the selection
 * fragments as effects, which update the query views and schedule a task; pressing the query
 * button then clears the list and asks the presenter for matching events. The presenter answers
 * through the EventView callbacks, which drop events from unknown devices or of unknown types,
 * merge pages into the shared eventList and enable load-more only while the list has items.
 * EventBus messages reload the list when the fragment is resumed and visible, or set a pending
 * flag that is handled later. initView must run before updateQueryViews, initData or any callback,
 * since they all use the lateinit views it assigns.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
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
import com.lorrotor.homgar.presenter.EventPresenter
import com.lorrotor.homgar.ui.widget.HomgarFooter
import com.lorrotor.homgar.ui.widget.HomgarHeader
import com.lorrotor.homgar.ui.widget.dialog.EventShowDialog
import com.qmuiteam.qmui.arch.effect.EffectHandler
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import app.device.mvp.EventView
import app.device.CallbackAdapter
import app.device.TaggedCallbackAdapter

import text.StringKey
import app.text.TextManager
import app.text.Logger

import app.dispatch2.TaskRunnable

import adapter.SpEventAdapter

import events.EventCatalog

import org.greenrobot.eventbus.Subscribe
import ui.setOnClick

import theme.ThemeColors

import com.scwang.smart.refresh.layout.constant.RefreshState
/**
 * Acts as the EventView of its EventPresenter; presenter.view is set again in onResume so that
 * callbacks reach this instance after it comes back.
 */
class SpEventFragment : BaseMvpFragment<EventPresenter>(), EventView {
    /**
     * Set when a reload request arrives while the fragment is not shown, or on a home update while
     * devices exist; it is cleared only in the SWITCH_EVENT_FRAGMENT branch of dealEventMsg.
     */
    var hasPendingUpdate = false
    lateinit var refreshLayout: SmartRefreshLayout
    lateinit var lvEvent: ListView
    lateinit var adapter: SpEventAdapter

    lateinit var btnQuery: ImageButton
    lateinit var btnDismiss: ImageButton
    lateinit var llQuery: LinearLayout
    lateinit var tvDevice: TextView
    lateinit var tvTitle: TextView
    lateinit var tvType: TextView
    lateinit var tabDevice: TextView
    lateinit var tabType: TextView
    lateinit var btnBack: ImageButton


    lateinit var headView: HomgarHeader
    lateinit var footerView: HomgarFooter

    /**
     * DEFAULT_MODE hides the query panel and 1 shows it; these are the only two values the code
     * assigns.
     */
    var queryMode = DEFAULT_MODE
    /**
     * The two filters; null means no filter on that field.
     */
    @JvmField var devicePanel: DevicePanel? = null
    @JvmField var eventType: EventCatalog.Event? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        registerEffect(this, object : EffectHandler<EventDeviceEffect>() {
            override fun handleEffect(effect: EventDeviceEffect) {
                // Nothing happens unless the selection really changed: both null, or two panels
                // with the same id, count as no change, so picking the same device twice does not
                // reschedule.
                if (devicePanel == null && effect.device == null) {
                } else if (devicePanel != null && effect.device != null && devicePanel!!.id == effect.device.id) {

                } else {
                    devicePanel = effect.device
                    updateQueryViews()
                    runAfterAnimation(TaskRunnable(this@SpEventFragment, 8, this))
                }
            }

            override fun shouldHandleEffect(effect: EventDeviceEffect): Boolean {
                return true
            }

        })
        registerEffect(this, object : EffectHandler<EventTypeEffect>() {
            override fun handleEffect(effect: EventTypeEffect) {
                // Types count as equal when their codes match, even if the objects differ.
                if (eventType == null && effect.event == null) {
                } else if (eventType != null && effect.event != null && eventType!!.code == effect.event.code) {

                } else {
                    eventType = effect.event
                    updateQueryViews()
                    runAfterAnimation(TaskRunnable(this@SpEventFragment, 8, this))
                }

            }

            override fun shouldHandleEffect(effect: EventTypeEffect): Boolean {
                return true
            }

        })
    }

    companion object {
        const val DEFAULT_MODE = 0

    }

    /**
     * The adapter is built on this list, so every loader changes it in place and then calls
     * adapter.updateData.
     */
    @JvmField val eventList = ArrayList<EventBean>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built in onCreate, before initView, so initView can attach it to lvEvent.
        adapter = SpEventAdapter(getAppContext(), eventList)
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_event
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
        // Repaints the panel so that filters chosen while the fragment was away are shown.
        updateQueryViews()
        Logger.logError(logTag, "onResume, isVisibleToUser:" + getUserVisibleHint())
        tvTitle.setText(TextManager.lookup.getText(StringKey.EVENT_TITLE))
    }

    fun updateQueryViews() {
        when (queryMode) {
            DEFAULT_MODE -> {
                // The default mode shows the plain query icon and hides both the dismiss button
                // and the filter row.
                val resource = ThemeColors.getDrawable(getAppContext(), R.mipmap.img_event_query)
                btnQuery.setImageDrawable(resource)
                btnDismiss.visibility = View.GONE
                llQuery.visibility = View.GONE
            }

            1 -> {
                tabDevice.setText(TextManager.lookup.getText(StringKey.DEVICE_TEXT))
                tabType.setText(TextManager.lookup.getText(StringKey.EVENT_TYPE))
                btnQuery.setImageResource(R.drawable.selector_bg_query)
                btnDismiss.visibility = View.VISIBLE
                llQuery.visibility = View.VISIBLE
                if (devicePanel != null) {
                    tvDevice.text = devicePanel!!.getEventDisplayName(true)
                } else {
                    tvDevice.setText(TextManager.lookup.getText(StringKey.EVENT_ALL))
                }
                if (eventType != null) {
                    // A type with code 0 is labelled "all", just like a null type.
                    if (eventType!!.code == 0) {
                        tvType.setText(TextManager.lookup.getText(StringKey.EVENT_ALL))
                    } else {
                        tvType.text = eventType!!.name
                    }
                } else {
                    tvType.setText(TextManager.lookup.getText(StringKey.EVENT_ALL))
                }

            }
        }
    }

    override fun initView() {
        mPresenter = EventPresenter()
        presenter.view = this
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


        headView = HomgarHeader(getAppContext())
        headView.init()

        footerView = HomgarFooter(getAppContext())
        headView.loadStateTexts()
        footerView.loadStateTexts()
        refreshLayout.setRefreshHeader(headView)
        refreshLayout.setRefreshFooter(footerView)

        updateQueryViews()
        lvEvent.adapter = adapter
        // Load-more is offered only while the list holds items; every path that changes the list
        // repeats this check.
        refreshLayout.setEnableLoadMore(eventList.size != 0)
        refreshLayout.setEnableRefresh(true)
    }

    override fun initData() {

        btnBack.setOnClick {
            popBackStack()
        }
        btnQuery.setOnClick {
            // The first tap only opens the panel; later taps run the query with the current
            // filters.
            if (queryMode == DEFAULT_MODE) {
                queryMode = 1
                updateQueryViews()
            } else {
                // With no filter set, the plain refresh path is used instead of a filtered query.
                if (devicePanel == null && eventType == null) {
                    eventList.clear()
                    adapter.updateData(eventList)
                    refreshLayout.setEnableLoadMore(eventList.size != 0)
                    presenter.refreshEvents()
                } else {
                    eventList.clear()
                    adapter.updateData(eventList)
                    refreshLayout.setEnableLoadMore(eventList.size != 0)
                    if (devicePanel != null) {
                        // device id has the form mid[_addr[_port]]
                        val parts = devicePanel!!.id.split("_")
                        // Example: id "a1_5_2" gives mid "a1", addr 5, eid 2; "a1_5" gives eid 1;
                        // "a1" gives addr 0 and eid 0. toInt throws NumberFormatException if addr
                        // or eid is not numeric.
                        val mid: String
                        val addr: Int
                        val eid: Int
                        when (parts.size) {
                            3 -> {
                                mid = parts[0]
                                addr = parts[1].toInt()
                                eid = parts[2].toInt()
                            }

                            2 -> {
                                mid = parts[0]
                                addr = parts[1].toInt()
                                eid = 1
                            }

                            else -> {
                                mid = parts[0]
                                addr = 0
                                eid = 0
                            }
                        }
                        // A missing type is passed as a null code, so only the device narrows the
                        // query.
                        presenter.queryEvents(eventType?.code, mid, addr, eid, null)
                    } else {
                        presenter.queryEvents(eventType?.code, null, null, null, null)
                    }
                }
            }
        }

        btnDismiss.setOnClick {
            // Does the same reset as the query-mode exit in dealEventMsg, then reloads from offset
            // 0 with no time bounds.
            queryMode = DEFAULT_MODE
            val resource = ThemeColors.getDrawable(getAppContext(), R.mipmap.img_event_query)
            btnQuery.setImageDrawable(resource)
            btnDismiss.visibility = View.GONE
            llQuery.visibility = View.GONE
            devicePanel = null
            eventType = null
            eventList.clear()
            adapter.updateData(eventList)
            refreshLayout.setEnableLoadMore(eventList.size != 0)
            presenter.loadEvents(0, 0L, 0L)
        }

        tvDevice.setOnClick {
            // The selection fragments send their choices back through the effects registered in
            // onAttach.
            startFragment(SpEventDeviceSelectFragment())
        }

        tvType.setOnClick {
            startFragment(SpEventTypeSelectFragment())
        }

        adapter.listener = object : SpEventAdapter.TextCallback {
            override fun onResult(
                text: CharSequence,
                title: String
            ) {
                // Shows the row text in a dialog with its button row hidden.
                EventShowDialog.DialogBuilder(
                    getAppContext()
                ).apply {
                    setTitle(title)
                    dialog.hintView.setText(text)
                    dialog.buttonLayout.visibility = View.GONE
                }.fitHintGravity().show()
            }
        }

        refreshLayout.setOnRefreshListener(TaggedCallbackAdapter(this, 8))
        refreshLayout.setOnLoadMoreListener(CallbackAdapter(this, 10))

    }

    override fun onLoadMore() {
        // Otherwise it pages by offset: the list is normally newest first, so the last item is the
        // oldest. Example: 20 items from timestamp 1000 down to 500 give loadEvents(20, 500,
        // 1000).
        if (eventList.isEmpty()) {
            presenter.loadEvents(0, 0L, 0L)
        } else {
            presenter.loadEvents(
                eventList.size,
                eventList[eventList.size - 1].timestamp,
                eventList[0].timestamp
            )
        }
    }

    // drops events whose device is gone or whose type is not shown
    fun filterEvents(list: ArrayList<EventBean>) {
        // Walking backwards keeps removeAt from shifting the items not yet checked. An addr of 0
        // means the event belongs to a main device and not a sub-device.
        for (i in list.indices.reversed()) {
            val event = list[i]
            val device = if (event.addr == 0) {
                Business.getMainDevice(event.mid)
            } else {
                Business.getSubDevice(event.mid, event.addr)
            }
            if (device == null) {
                list.removeAt(i)
                continue
            }
            // Only runs for events whose device still exists.
            if (!EventCatalog.isKnownEvent(list[i])) {
                list.removeAt(i)
            }
        }
    }

    /**
     * Filters the given list in place, puts it in front, then sorts newest first, so the order no
     * longer depends on the server order.
     */
    override fun onNewEventsLoaded(list: ArrayList<EventBean>) {
        filterEvents(list)
        eventList.addAll(0, list)
        if (eventList.size > 1) {
            eventList.sortWith(compareByDescending { it.timestamp })
        }
        adapter.updateData(eventList)
        // The refresh indicator closes after a 400 ms delay.
        refreshLayout.finishRefresh(400)
        refreshLayout.setEnableLoadMore(eventList.size != 0)
    }

    override fun onMoreEventsLoaded(list: ArrayList<EventBean>) {
        // Closes the load-more indicator only if it is still loading.
        if (refreshLayout.state == RefreshState.Loading) {
            refreshLayout.finishLoadMore(400)
        }
        filterEvents(list)
        eventList.addAll(list)
        adapter.updateData(eventList)
        // Since list has already been filtered, equal sizes mean eventList was empty before;
        // example: 0 items plus 12 new gives 12 == 12, so the list scrolls to the top.
        if (eventList.size == list.size) {
            lvEvent.setSelection(0)
        }
        refreshLayout.setEnableLoadMore(eventList.size != 0)
    }

    override fun onLoadFailed(errorMsg: String) {
        super<EventView>.onLoadFailed(errorMsg)
        // Closes whichever indicator is active and marks it as failed.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh(false)
        }
        if (refreshLayout.state == RefreshState.Loading) {
            refreshLayout.finishLoadMore(false)
        }
    }

    /**
     * Without filters, a pageSize of 50 or more throws the list away and reloads from offset 0,
     * ignoring list. A size from 1 to 49 reloads if the list is empty and otherwise puts the
     * filtered page in front. A size of 0 reloads only if the list is empty. With a filter, 50 or
     * more replaces the list, a smaller positive size puts the page in front, and 0 changes
     * nothing. This path does not sort.
     */
    override fun onEventsPageLoaded(pageSize: Int, list: ArrayList<EventBean>) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh(400)
        }
        if (devicePanel == null && eventType == null) {
            if (pageSize > 0) {
                if (pageSize >= 50) {
                    eventList.clear()
                    adapter.updateData(eventList)
                    presenter.loadEvents(0, 0L, 0L)
                    refreshLayout.setEnableLoadMore(eventList.size != 0)
                } else {
                    if (eventList.isEmpty() && pageSize < 50) {
                        presenter.loadEvents(0, 0L, 0L)
                    } else {
                        filterEvents(list)
                        eventList.addAll(0, list)
                        adapter.updateData(eventList)
                        refreshLayout.setEnableLoadMore(eventList.size != 0)
                    }
                }
            } else {
                if (eventList.isEmpty()) {
                    presenter.loadEvents(0, 0L, 0L)
                }
            }
        } else {
            if (pageSize > 0) {
                if (pageSize >= 50) {
                    eventList.clear()
                }
                filterEvents(list)
                eventList.addAll(0, list)
                adapter.updateData(eventList)
                refreshLayout.setEnableLoadMore(eventList.size != 0)
            }
        }
    }

    /**
     * Appends and sorts newest first; unlike onMoreEventsLoaded, it closes load-more without
     * checking the layout state.
     */
    override fun onEventsLoaded(list: ArrayList<EventBean>) {
        filterEvents(list)
        eventList.addAll(list)
        if (eventList.size > 1) {
            eventList.sortWith(compareByDescending { it.timestamp })
        }
        adapter.updateData(eventList)
        refreshLayout.finishLoadMore(400)
        refreshLayout.setEnableLoadMore(eventList.size != 0)
    }


    /**
     * With no threadMode given, EventBus calls this on the thread that posted the message.
     */
    @Subscribe
    fun dealEventMsg(msg: EventMsg) {
        // "multi" messages go to many receivers, while "SpEventFragment" messages are for this
        // fragment alone.
        if (msg.target == "multi") {
            if (msg.action == Action.UPDATE_STATUS_COMPLETE) {
                Logger.logError(logTag, "UPDATE_STATUS_COMPLETE")
                // The reload runs only when the fragment is resumed, getUserVisibleHint() is true and no query is
                // open. Otherwise, when not resumed or getUserVisibleHint() is false, the update is kept in
                // hasPendingUpdate. In query mode the message is dropped without setting the flag.
                if (isResumed && getUserVisibleHint()) {
                    if (queryMode == DEFAULT_MODE) {
                        eventList.clear()
                        adapter.updateData(eventList)
                        devicePanel = null
                        eventType = null
                        presenter.refreshEvents()
                    }
                } else {
                    hasPendingUpdate = true
                }
            } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                // With devices present, it redraws the rows and flags a reload for later; with
                // none, the adapter gets an empty list while eventList keeps its items.
                if (Business.getDeviceList().isNotEmpty()) {
                    adapter.notifyDataSetChanged()
                    hasPendingUpdate = true
                } else {
                    adapter.updateData(ArrayList())
                }
            }
        } else if (msg.target == "SpEventFragment") {
            if (msg.action == Action.SWITCH_EVENT_FRAGMENT) {
                // Reloads the header and footer texts each time this fragment is switched to.
                headView.loadStateTexts()
                footerView.loadStateTexts()
                // Leaving query mode clears both filters and the list, so the check below then
                // sees an empty, unfiltered list.
                if (queryMode == 1) {
                    queryMode = DEFAULT_MODE
                    val resource = ThemeColors.getDrawable(getAppContext(), R.mipmap.img_event_query)
                    btnQuery.setImageDrawable(resource)
                    btnDismiss.visibility = View.GONE
                    llQuery.visibility = View.GONE
                    devicePanel = null
                    eventType = null
                    eventList.clear()
                    adapter.updateData(eventList)
                    refreshLayout.setEnableLoadMore(eventList.size != 0)
                }
                if (isResumed && getUserVisibleHint()) {
                    // An empty, unfiltered list is refreshed right away, and hasPendingUpdate
                    // stays set in that case; otherwise a pending update clears the list and
                    // filters and refreshes, and the flag is reset.
                    if (devicePanel == null && eventType == null && eventList.isEmpty()) {
                        presenter.refreshEvents()
                    } else if (hasPendingUpdate) {
                        hasPendingUpdate = false
                        eventList.clear()
                        adapter.updateData(eventList)
                        refreshLayout.setEnableLoadMore(eventList.size != 0)
                        devicePanel = null
                        eventType = null
                        presenter.refreshEvents()
                    }
                }

            }
        }
    }


}
