/*
 * Shows a scrollable list of event records for one main device or one of its sub-devices, and
 * opens a detail dialog when an entry's details are tapped. Arguments read in onCreate pick the
 * device, and the screen's host activity is finished whenever that device or the matching
 * sub-device is missing. Once initViews has registered this fragment as the callback, it asks
 * DeviceEventPresenter for the first page. Results come back through onNewEventsLoaded, which puts
 * them at the front, or onMoreEventsLoaded, which adds them at the end. Both filter the incoming
 * list before merging it into eventList, which the adapter displays.
 */
package com.lorrotor.homgar.ui.fragment

import app.ui.adapter.EventAdapter
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import app.activity.ReactViewUtils
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.EventBean
import com.lorrotor.homgar.ui.widget.HomgarFooter
import com.lorrotor.homgar.ui.widget.HomgarHeader
import com.lorrotor.homgar.ui.widget.dialog.EventDialogLayoutListener
import com.lorrotor.homgar.ui.widget.dialog.EventShowDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import contract.EventListCallback
import app.ui.ClickBinder
import helpers.EventHelper
import app.text.TextManager
import text.StringKey
import listeners.RefreshCallback
import presenters.DeviceEventPresenter
import presenters.LoadMoreListener
import java.util.ArrayList

class DeviceEventFragment : BaseMvpFragment<DeviceEventPresenter>(), EventListCallback {
    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var eventListView: ListView
    private lateinit var titleView: TextView
    private lateinit var backButton: ImageButton
    private lateinit var headView: HomgarHeader
    private lateinit var footerView: HomgarFooter

    private lateinit var adapter: EventAdapter

    private var mid: String = ""
    private var subAddress: Int = -1
    private var port: Int = 1
    private var subDeviceId: String = ""
    private var eventCode: Int = 0
    /**
     * Backing list handed to the adapter in onCreate; both load callbacks change it in place and
     * then push it to the adapter with setData.
     */
    private val eventList = ArrayList<EventBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = EventAdapter(attachedContext(), eventList)
        mid = requireArguments().getString("MID", "")
        subAddress = requireArguments().getInt("addr", -1)
        port = requireArguments().getInt("port")
        subDeviceId = requireArguments().getString("SID", "")
        eventCode = requireArguments().getInt("eventCode", 0)
        finishIfDeviceMissing()
    }

    // Removes events whose device is gone or that fail the event check
    private fun filterValidEvents(events: ArrayList<EventBean>) {
        // The index only moves forward when an event is kept, because a removal shifts the next
        // event into slot i. For example, with [A kept, B whose sub-device is missing, C], i goes
        // 0→1, B is removed, and C is then checked at index 1. This filters the caller's list in
        // place rather than returning a copy.
        var i = 0
        while (i < events.size) {
            val eventBean = events[i]
            // An addr of 0 means the event belongs to the main device itself; any other value is
            // looked up as a sub-device under the same mid.
            val valid = if (eventBean.addr == 0) {
                Business.getMainDevice(eventBean.mid) != null
            } else {
                Business.getSubDevice(eventBean.mid, eventBean.addr) != null
            }
            if (!valid) {
                events.removeAt(i)
                continue
            }
            if (!EventHelper.isEventSupported(events[i])) {
                events.removeAt(i)
                continue
            }
            i++
        }
    }

    // Closes the screen when the device or its sub-device no longer matches
    private fun finishIfDeviceMissing() {
        if (Business.getMainDevice(mid) == null) {
            // The return stops a second finish call on the same activity.
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }

        val subDevice = Business.getSubDevice(mid, subAddress)
        // A missing sub-device gives a null sid, which never equals the non-null subDeviceId, so
        // this branch finishes the screen as well.
        if (subDevice?.sid != subDeviceId) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_device_event

    override fun initViews() {
        presenter = DeviceEventPresenter()
        presenter.eventListCallback = this

        refreshLayout = requireView().findViewById(R.id.refreshLayout)
        eventListView = requireView().findViewById(R.id.lvEvent)
        titleView = requireView().findViewById(R.id.tvTitle)
        backButton = requireView().findViewById(R.id.btnBack)

        titleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_ALARM_RECORD)

        headView = HomgarHeader(attachedContext())
        headView.k()
        footerView = HomgarFooter(attachedContext())
        headView.m()
        footerView.k()

        refreshLayout.apply {
            this.B(headView)
            this.A(footerView)
        }

        eventListView.adapter = adapter
        // Load-more stays off until there is at least one event to page on from.
        refreshLayout.setEnableLoadMore(eventList.isNotEmpty())
        refreshLayout.setEnableRefresh(true)
        presenter.loadEvents(eventCode, mid, subAddress, port, null)
    }

    override fun onResume() {
        super.onResume()
        // Registered again on every resume, and the device check runs again because the device may
        // have been removed while the screen was paused.
        presenter.eventListCallback = this
        finishIfDeviceMissing()
    }

    override fun setListeners() {
        ClickBinder.bindClick(backButton) {
            popBackStack()
        }

        refreshLayout.setOnLoadMoreListener(LoadMoreListener(this, 25))
        refreshLayout.setOnRefreshListener(RefreshCallback(this, 1))

        adapter.onClickDetailsListener = object : EventAdapter.OnClickDetailsListener {
            override fun onClickDetails(eventType: String, eventDetails: String) {
                val context = attachedContext()
                val builder = EventShowDialog.DialogBuilder(context)
                builder.dialog.tvTitle.text = eventType
                builder.dialog.tvContent.text = eventDetails
                // 8 is View.GONE, so the dialog shows only the title and content.
                builder.dialog.extraContentView.visibility = 8
                builder.dialog.actionView.visibility = 8
                builder.dialog.tvContent.viewTreeObserver.addOnGlobalLayoutListener(EventDialogLayoutListener(builder))
                builder.dialog.show()
            }
        }
    }

    override fun onNewEventsLoaded(list: ArrayList<EventBean>) {
        filterValidEvents(list)
        // Inserting at index 0 puts refreshed results ahead of the events already shown.
        eventList.addAll(0, list)
        adapter.setData(eventList)
        // Ends the pull-to-refresh animation after a 400 ms delay, reporting success and leaving
        // no-more-data unset.
        refreshLayout.finishRefresh(400, true, false)
        refreshLayout.setEnableLoadMore(eventList.isNotEmpty())
    }

    override fun onMoreEventsLoaded(list: ArrayList<EventBean>) {
        filterValidEvents(list)
        eventList.addAll(list)
        adapter.setData(eventList)
        // Same as the refresh completion, but ends the load-more footer instead.
        refreshLayout.finishLoadMore(400, true, false)
        refreshLayout.setEnableLoadMore(eventList.isNotEmpty())
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
