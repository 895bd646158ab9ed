/*
 * Shows a list of device events that a presenter fetches, with pull-to-refresh calling
 * checkNewEvents and load-more calling loadEvents with paging values taken from the current list.
 * Every batch the presenter returns goes through filterValidEvents before it is merged into
 * eventList. The adapter is built on that same list in onCreate, so each change is followed by
 * setData and by enabling load-more only when the list is not empty. The query button toggles a
 * filter panel whose device and event-type choices come back from selection fragments as effects;
 * each changed choice updates the labels and re-runs the query. EventBus messages clear or refresh
 * the list when device status updates arrive or the fragment is switched to.
 */
package com.lorrotor.homgar.ui.fragment

import app.ui.adapter.EventAdapter
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import org.greenrobot.eventbus.Subscribe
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
import com.lorrotor.homgar.ui.widget.dialog.ContentLayoutListener
import com.lorrotor.homgar.ui.widget.dialog.EventShowDialog
import com.qmuiteam.qmui.arch.effect.QMUIFragmentEffectHandler
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import events.EventTypes
import app.device.mvp.EventView
import app.ui.onClick
import res.ResourceHelper
import app.text.TextManager
import app.text.Logger
import util.TextKey
import java.util.ArrayList

/**
 * Acts as the EventView for EventPresenter, whose loadEvents, checkNewEvents and queryEvents
 * results come back through the onXxxLoaded and onNewEventsChecked callbacks below.
 */
class EventFragment : BaseMvpFragment<EventPresenter>(), EventView {
    companion object {
        /**
         * Used for three things: as the starting offset for loadEvents, as the event-type code
         * shown as "All", and as the list position that is scrolled to.
         */
        const val defaultPage = 0

        /**
         * Edits the list in place and keeps only events whose device still exists and whose code
         * is one of the listed EventTypes. The index moves on only when an event is kept, because
         * removeAt shifts the next event into slot i. For example, with [kept, dropped, X], i
         * stays 0 then becomes 1, the dropped event is removed, and X, now at index 1, is checked
         * next.
         */
        fun filterValidEvents(eventList: ArrayList<EventBean>) {
            // Filter out non-existent devices
            var i = 0
            while (i < eventList.size) {
                val event = eventList[i]
                // An addr of 0 marks an event of a main device, which is looked up by MID alone;
                // any other addr is looked up as a sub-device of that MID.
                if (event.addr == 0) {
                    val device = Business.getMainDevice(event.MID)
                    if (device == null) {
                        eventList.removeAt(i)
                        continue
                    }
                } else {
                    val subDevice = Business.getSubDevice(event.MID, event.addr)
                    if (subDevice == null) {
                        eventList.removeAt(i)
                        continue
                    }
                }

                // Keep only supported event types
                if (eventList.get(i).code == EventTypes.first.code || eventList.get(i).code == EventTypes.second.code || eventList.get(i).code == EventTypes.seventh.code || eventList.get(i).code == EventTypes.fourth.code || eventList
                        .get(i).code == EventTypes.third.code || eventList.get(i).code == EventTypes.fifth.code || eventList.get(i).code == EventTypes.sixth.code || eventList.get(i).code == EventTypes.eleventh.code || eventList.get(i).code == EventTypes.tenth.code || eventList.get(i).code == EventTypes.twelfth.code || eventList
                        .get(i).code == EventTypes.fourteenth.code || eventList.get(i).code == EventTypes.thirteenth.code || eventList.get(i).code == EventTypes.eighth.code || eventList.get(i).code == EventTypes.fifteenth.code || eventList.get(i).code == EventTypes.sixteenth.code
                ) {
                    i++
                } else {
                    eventList.removeAt(i)
                }
            }
        }
    }

    /**
     * Only 0 (filter panel hidden) and 1 (filter panel shown) are ever set.
     */
    var queryMode = 0
    /**
     * Set while the fragment cannot act on an update; it is read and cleared only in the
     * SWITCH_EVENT_FRAGMENT branch of dealEventMsg.
     */
    var needsRefresh = false
    /**
     * The adapter is constructed on this same list instance, and every merge edits it in place
     * rather than replacing it.
     */
    val eventList = ArrayList<EventBean>()
    lateinit var eventAdapter: EventAdapter
    /**
     * A null value here, or in selectedEventType, means "All" for that filter.
     */
    var selectedDevice: DevicePanel? = null
    var selectedEventType: EventTypes.EventType? = null
    lateinit var headerView: HomgarHeader
    lateinit var footerView: HomgarFooter

    // listViews
    lateinit var refreshLayout: SmartRefreshLayout
    lateinit var eventList2: ListView

    // query
    lateinit var queryButton: ImageButton
    lateinit var dismissButton: ImageButton
    lateinit var queryLayout: LinearLayout
    lateinit var deviceText: TextView
    lateinit var titleText: TextView
    lateinit var typeText: TextView

    lateinit var deviceTab: TextView
    lateinit var typeTab: TextView

    /**
     * Ends whichever SmartRefreshLayout action is running as unsuccessful, so the header or footer
     * does not stay in its refreshing or loading state after a failed request.
     */
    override fun onRequestError(errorMsg: String) {
        super.onRequestError(errorMsg)
        if (refreshLayout.state == RefreshState.Refreshing) {
            refreshLayout.finishRefresh(0, false, null)
        }
        if (refreshLayout.state == RefreshState.Loading) {
            refreshLayout.finishLoadMore(false)
        }
    }

    /**
     * Creates the presenter and links it to this view before any listener can call it. It also
     * needs eventAdapter, which was already built in onCreate; a lateinit access before that would
     * throw.
     */
    override fun initViews() {
        mPresenter = EventPresenter()
        mPresenter.mView = this

        refreshLayout = requireView().findViewById(R.id.refreshLayout)
        eventList2 = requireView().findViewById(R.id.lvEvent)
        queryButton = requireView().findViewById(R.id.btnQuery)
        dismissButton = requireView().findViewById(R.id.btnDismiss)
        queryLayout = requireView().findViewById(R.id.llQuery)
        deviceText = requireView().findViewById(R.id.tvDevice)
        titleText = requireView().findViewById(R.id.tvTitle)
        typeText = requireView().findViewById(R.id.tvType)
        deviceTab = requireView().findViewById(R.id.tabDevice)
        typeTab = requireView().findViewById(R.id.tabType)

        headerView = HomgarHeader(mContext)
        // Hide the last update time and let the layout remeasure the header
        headerView.enableLastTime = false
        headerView.lastUpdateText.visibility = View.GONE
        // Hiding the last-update text changes the header height, so the layout is asked to measure
        // it again.
        headerView.refreshKernel?.requestRemeasureHeightFor(headerView)

        footerView = HomgarFooter(mContext)
        headerView.updateTexts()
        footerView.updateTexts()

        refreshLayout.setRefreshHeader(headerView)
        refreshLayout.setRefreshFooter(footerView)

        updateFilterViews()
        eventList2.adapter = eventAdapter
        // Load-more is offered only when some events are shown. This same rule is reapplied after
        // every change to the list.
        refreshLayout.setEnableLoadMore(eventList.size != 0)
        refreshLayout.setEnableRefresh(true)
    }

    /**
     * Mode 0 restores the plain query icon and hides the panel. Mode 1 sets the localized tab
     * labels, shows the checked icon and the panel, and writes the current selections into the
     * panel.
     */
    fun updateFilterViews() {
        if (queryMode == 0) {
            // Normal state - query button not selected
            queryButton.setImageResource(R.mipmap.img_event_query)
            dismissButton.visibility = View.GONE
            queryLayout.visibility = View.GONE
        } else if (queryMode == 1) {
            deviceTab.text = TextManager.TextLookup.getText(TextKey.DEVICE_TEXT) //  Device text
            typeTab.text = TextManager.TextLookup.getText(TextKey.EVENT_TYPE) //  Event Type text

            val queryCheckDrawable = ResourceHelper.getDrawable(mContext, R.mipmap.img_event_query_check)
            queryButton.setImageDrawable(queryCheckDrawable)
            dismissButton.visibility = View.VISIBLE
            queryLayout.visibility = View.VISIBLE

            if (selectedDevice != null) {
                // Show selected device name
                deviceText.text = selectedDevice!!.getDisplayName(true)
            } else {
                // "All"
                deviceText.text = TextManager.TextLookup.getText(TextKey.EVENT_ALL)
            }

            selectedEventType?.let {
                // A type whose code is 0 is shown as "All", the same as having no type selected.
                if (it.code == defaultPage) {
                    typeText.text = TextManager.TextLookup.getText(TextKey.EVENT_ALL) //  Show "All"
                } else {
                    // Select event type
                    typeText.text = it.name
                }
            } ?: run {
                // Show "All" event type when no type selected
                typeText.text = TextManager.TextLookup.getText(TextKey.EVENT_ALL)
            }
        }
    }

    override fun initListeners() {
        queryButton.onClick {
            // The first tap only opens the filter panel. Later taps run the query with the current
            // selections.
            if (queryMode == 0) {
                // Enter query mode
                queryMode = 1
                updateFilterViews()
            } else if (selectedDevice == null && selectedEventType == null) {
                // No filters selected, clear list and refresh
                eventList.clear()
                eventAdapter.setData(eventList)
                refreshLayout.setEnableLoadMore(eventList.size != 0)
                mPresenter.checkNewEvents()
            } else {
                // Clear existing list
                eventList.clear()
                eventAdapter.setData(eventList)
                refreshLayout.setEnableLoadMore(eventList.size != 0)

                // Query filtered events
                selectedDevice?.let { device ->
                    val parts = device.ID.split("_")
                    val mid: String
                    val addr: Int
                    val port: Int
                    when (parts.size) {
                        2 -> {
                            mid = parts[0]
                            addr = parts[1].toInt()
                            port = 1
                        }

                        3 -> {
                            mid = parts[0]
                            addr = parts[1].toInt()
                            port = parts[2].toInt()
                        }

                        else -> {
                            mid = parts[0]
                            addr = 0
                            port = 0
                        }
                    }
                    // Without a chosen type, 0 is passed as the type code.
                    mPresenter.queryEvents(selectedEventType?.code ?: 0, mid, addr, port, 0L)
                } ?: mPresenter.queryEvents(selectedEventType?.code ?: 0, "", 0, 0, 0L)
            }
        }
        // Leaves query mode, drops both selections and reloads the full list from offset 0.
        dismissButton.onClick {
            // Cancel filter
            queryMode = 0
            queryButton.setImageResource(R.mipmap.img_event_query)
            queryLayout.visibility = View.GONE
            dismissButton.visibility = View.GONE

            selectedDevice = null
            selectedEventType = null

            // Clear filter and refresh
            eventList.clear()
            eventAdapter.setData(eventList)
            refreshLayout.setEnableLoadMore(eventList.size != 0)
            mPresenter.loadEvents(defaultPage, 0, 0)
        }

        // The selection fragments report their choice back through the EventDeviceEffect and
        // EventTypeEffect handlers registered in onAttach.
        deviceText.onClick {
            startFragment(EventDeviceSelectFragment())
        }

        typeText.onClick {
            startFragment(EventTypeSelectFragment())
        }

        refreshLayout.setOnRefreshListener {
            mPresenter.checkNewEvents()
        }
        refreshLayout.setOnLoadMoreListener {
            loadMore()
        }
        // Shows an event's title and content in a dialog without its confirm and cancel buttons. A
        // global layout listener is attached to the content view before the dialog is shown.
        eventAdapter.onEventDetailListener = object : EventAdapter.OnEventDetailListener {
            override fun onDetailClick(title: String, content: String) {
                val dialogBuilder = EventShowDialog.DialogBuilder(mContext)
                dialogBuilder.dialog.titleView.text = title
                dialogBuilder.dialog.contentView.text = content
                dialogBuilder.dialog.cancelButton.visibility = View.GONE
                dialogBuilder.dialog.confirmButton.visibility = View.GONE
                dialogBuilder.dialog.contentView.viewTreeObserver
                        .addOnGlobalLayoutListener(ContentLayoutListener(dialogBuilder))
                dialogBuilder.dialog.show()
            }
        }
    }

    /**
     * An empty list loads from offset 0. Otherwise the offset is the current size, passed with the
     * last and first events' timestamps. For example, with 20 events the call is loadEvents(20,
     * eventList[19].timestamp, eventList[0].timestamp).
     */
    override fun loadMore() {
        if (eventList.isEmpty()) {
            // If list is empty, load latest events
            mPresenter.loadEvents(defaultPage, 0, 0)
        } else {
            // Load more events
            mPresenter.loadEvents(eventList.size, eventList[eventList.size - 1].timestamp, eventList[0].timestamp)
        }
    }

    /**
     * Appends the filtered batch and finishes load-more as successful after 400 ms, with
     * no-more-data set to false.
     */
    override fun onEventsLoaded(events: ArrayList<EventBean>) {
        // Handle loaded events
        filterValidEvents(events)
        eventList.addAll(events)
        eventAdapter.setData(eventList)
        // Complete loading
        refreshLayout.finishLoadMore(400, true, false)
        refreshLayout.setEnableLoadMore(eventList.size != 0)
    }

    /**
     * Ends any running refresh first. Without filters, 50 or more new events clear the list and
     * reload from offset 0, an empty list also reloads from 0, and otherwise the new events are
     * filtered and prepended. With a filter, 50 or more new events replace the list; fewer are
     * prepended. For example, 12 new events on a 30-event list give at most 42 events after
     * filtering.
     */
    override fun onNewEventsChecked(events: ArrayList<EventBean>, newCount: Int) {
        if (refreshLayout.state == RefreshState.Refreshing) {
            refreshLayout.finishRefresh(400, true, false)
        }
        if (selectedDevice == null && selectedEventType == null) {
            if (newCount > 0) {
                if (newCount >= 50) {
                    // Too many new events, reload from the start
                    eventList.clear()
                    eventAdapter.setData(eventList)
                    mPresenter.loadEvents(0, 0L, 0L)
                    // Because the list was just cleared, load-more stays off until the reload's
                    // callback adds events.
                    refreshLayout.setEnableLoadMore(eventList.size != 0)
                } else if (eventList.isEmpty() && newCount < 50) {
                    mPresenter.loadEvents(0, 0L, 0L)
                } else {
                    filterValidEvents(events)
                    eventList.addAll(0, events)
                    eventAdapter.setData(eventList)
                    refreshLayout.setEnableLoadMore(eventList.size != 0)
                }
            } else if (eventList.isEmpty()) {
                mPresenter.loadEvents(0, 0L, 0L)
            }
        } else if (newCount > 0) {
            if (newCount >= 50) {
                eventList.clear()
            }
            filterValidEvents(events)
            eventList.addAll(0, events)
            eventAdapter.setData(eventList)
            refreshLayout.setEnableLoadMore(eventList.size != 0)
        }
    }

    /**
     * Appends the filtered batch. When the list size equals the batch size, the list was empty
     * before this batch, so the view scrolls to position 0.
     */
    override fun onMoreEventsLoaded(events: ArrayList<EventBean>) {
        // Handle loaded more events
        if (refreshLayout.state == RefreshState.Loading) {
            // Complete load more
            refreshLayout.finishLoadMore(400, true, false)
        }
        filterValidEvents(events)
        eventList.addAll(events)
        eventAdapter.setData(eventList)
        if (eventList.size == events.size) {
            // First load
            eventList2.setSelection(defaultPage)
        }
        refreshLayout.setEnableLoadMore(eventList.size != 0)
    }

    /**
     * Prepends the filtered events and finishes the pull-to-refresh as successful after 400 ms.
     */
    override fun onNewEventsLoaded(events: ArrayList<EventBean>) {
        // Handle loaded new events
        filterValidEvents(events)
        eventList.addAll(0, events)
        eventAdapter.setData(eventList)
        // Complete refresh
        refreshLayout.finishRefresh(400, true, false)
        refreshLayout.setEnableLoadMore(eventList.size != 0)
    }

    /**
     * Registers handlers for the device and type selection effects; both accept every effect. Each
     * handler ignores a null choice when nothing is selected and reacts only when the device ID or
     * type code differs from the current one. It then stores the new choice, updates the labels
     * and, after the transition animation, clicks the query button to re-run the query in query
     * mode.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        registerEffect(
            this, object : QMUIFragmentEffectHandler<EventDeviceEffect>() {
                override fun handleEffect(effect: EventDeviceEffect) {
                    if (selectedDevice == null && effect.device == null) {
                        return
                    }

                    if (selectedDevice == null || effect.device == null || selectedDevice!!.ID != effect.device.ID) {
                        // Device changed
                        selectedDevice = effect.device
                        // Update UI
                        updateFilterViews()
                        runAfterAnimation { queryButton.performClick() }
                    }
                }

                override fun shouldHandleEffect(effect: EventDeviceEffect): Boolean {
                    return true
                }
            }
        )

        registerEffect(
            this, object : QMUIFragmentEffectHandler<EventTypeEffect>() {
                override fun handleEffect(effect: EventTypeEffect) {
                    if (selectedEventType == null && effect.event == null) {
                        return
                    }

                    if (selectedEventType == null || effect.event == null || selectedEventType!!.code != effect.event.code) {
                        // Event type changed
                        selectedEventType = effect.event
                        // Update UI
                        updateFilterViews()
                        runAfterAnimation { queryButton.performClick() }
                    }
                }

                override fun shouldHandleEffect(effect: EventTypeEffect): Boolean {
                    return true
                }
            }
        )
    }

    /**
     * The adapter is built here, before initViews assigns it to the ListView and initListeners
     * attaches the detail listener to it.
     */
    override fun onCreate(args: Bundle?) {
        super.onCreate(args)
        // Initialize adapter
        eventAdapter = EventAdapter(mContext, eventList)
    }

    /**
     * Links the presenter to this view again and reloads the localized title each time the
     * fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        mPresenter.mView = this
        Logger.logError(TAG, "onResume, isVisibleToUser:${isVisibleToUser()}")
        titleText.text = TextManager.TextLookup.getText(TextKey.EVENT_TITLE)
    }

    /**
     * For "multi" status updates, a resumed and visible fragment that is not in query mode clears
     * its list and selections and checks for new events. A fragment that is not resumed or not
     * visible only sets needsRefresh; a visible fragment in query mode does nothing.
     */
    @Subscribe
    fun dealEventMsg(msg: EventMsg) {
        if (msg.target == "multi") {
            if (msg.action == Action.UPDATE_STATUS_COMPLETE) {
                Logger.logError(TAG, "UPDATE_STATUS_COMPLETE")

                if (isResumed && isVisibleToUser()) {
                    if (queryMode == 0) {
                        eventList.clear()
                        eventAdapter.setData(eventList)
                        selectedDevice = null
                        selectedEventType = null

                        mPresenter.checkNewEvents()
                    }
                } else {
                    needsRefresh = true
                }
            } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                // When devices exist, the rows are redrawn and a refresh is marked. With no
                // devices, the adapter is given a new empty list, while eventList itself is left
                // unchanged.
                if (!Business.deviceList.isEmpty()) {
                    // Update UI
                    eventAdapter.notifyDataSetChanged()
                    needsRefresh = true
                } else {
                    eventAdapter.setData(ArrayList())
                }
            }
        } else if (msg.target == "EventFragment" && msg.action == Action.SWITCH_EVENT_FRAGMENT) {
            headerView.updateTexts()
            footerView.updateTexts()

            // Reset to normal state - query button unselected
            if (queryMode == 1) {
                queryMode = 0
                queryButton.setImageResource(R.mipmap.img_event_query)
                queryLayout.visibility = View.GONE
                dismissButton.visibility = View.GONE

                selectedDevice = null
                selectedEventType = null

                eventList.clear()
                eventAdapter.setData(eventList)
                refreshLayout.setEnableLoadMore(eventList.size != 0)
            }

            if (isResumed && isVisibleToUser()) {
                if (selectedDevice == null && selectedEventType == null && eventList.isEmpty()) {
                    // No filters, just query
                    mPresenter.checkNewEvents()
                } else if (needsRefresh) {
                    needsRefresh = false
                    // Clear filter and refresh
                    eventList.clear()
                    eventAdapter.setData(eventList)
                    refreshLayout.setEnableLoadMore(eventList.size != 0)

                    selectedDevice = null
                    selectedEventType = null
                    mPresenter.checkNewEvents()
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_event
    }
}
