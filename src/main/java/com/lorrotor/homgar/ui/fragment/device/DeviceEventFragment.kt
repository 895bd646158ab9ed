/*
 * Shows the event history of one main device or one of its sub-devices in a pull-to-refresh list.
 * onCreate reads the arguments, turns zero or -1 values into null and resolves a device panel;
 * initView then binds the views, creates the presenter and asks it for the first page. The
 * presenter answers through showEvents and showMoreEvents, which drop unusable events, merge the
 * rest into the events list newest first and hand that list to the adapter. checkSubDevice runs on
 * create, on resume and on each accepted device effect, and closes the host activity once the
 * device no longer matches the arguments.
 */
package com.lorrotor.homgar.ui.fragment.device

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.activity.ReactViewUtils
import app.device.CallbackAdapter
import app.device.EventListPresenter
import app.device.TaggedCallbackAdapter
import app.device.mvp.EventListView
import app.dispatch2.FragmentAction
import text.StringKey
import app.text.TextManager
import adapter.SpEventAdapter
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.EventBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.EventDeviceEffect
import com.lorrotor.homgar.ui.fragment.EventZoneFragment
import com.lorrotor.homgar.ui.widget.HomgarFooter
import com.lorrotor.homgar.ui.widget.HomgarHeader
import com.lorrotor.homgar.ui.widget.dialog.EventShowDialog
import com.qmuiteam.qmui.arch.effect.EffectHandler
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import events.EventCatalog
import app.ui.ClickBinder

/**
 * Implements EventListView so the presenter can deliver pages of events back to this fragment.
 */
class DeviceEventFragment : BaseMvpFragment<EventListPresenter>(),EventListView {

    lateinit var headView:HomgarHeader
    lateinit var footerView:HomgarFooter

    lateinit var tvTitle:TextView
    lateinit var btnBack:ImageButton
    lateinit var refreshLayout:SmartRefreshLayout
    lateinit var lvEvent:ListView
    lateinit var llHint:LinearLayout
    lateinit var tvHint:TextView
    lateinit var llQuery:LinearLayout
    lateinit var tabDevice:TextView
    lateinit var tvDevice:TextView
    lateinit var adapter:SpEventAdapter
    /**
     * A value above 0 selects the sub-device path in onCreate and checkSubDevice; -1 is the
     * default when the argument is absent.
     */
    @JvmField
    var subDeviceAddr = -1
    @JvmField
    var eventCode: Int? = null

    @JvmField
    var devicePort: Int? = 1
    var devicePanel: DevicePanel?=null

    @JvmField
    val events:ArrayList<EventBean> = arrayListOf<EventBean>()
    @JvmField
    var mainDeviceId = String()
    var subDevice: SubDevice? = null
    var subDeviceId = String()

    override fun initData() {
        ClickBinder.bind(btnBack) {
            popBackStack()
        }
        refreshLayout.setOnRefreshListener(TaggedCallbackAdapter(this, 14))
        refreshLayout.setOnLoadMoreListener(CallbackAdapter(this, 14))
        // A tapped text in a row opens a dialog that shows the full content under its title, with
        // a single OK button.
        adapter.listener = SpEventAdapter.TextCallback { content, title ->
            val builder = EventShowDialog.DialogBuilder(
                getAppContext()
            )
            builder.setTitle(title)
            builder.dialog.hintView.text = content
            builder.setSingleButton(TextManager.getText(StringKey.BUTTON_OK_TEXT))
            val dialog = builder.fitHintGravity()
            dialog.show()
        }
        // Opens the zone screen for the same main device id and sub-device address.
        ClickBinder.bind(tvDevice) {
            val bundle = Bundle().apply {
                putString("MID", mainDeviceId)
                putInt("addr", subDeviceAddr)
            }
            startFragment(EventZoneFragment().apply { arguments = bundle })
        }
    }

    override fun initView() {
        presenter = EventListPresenter()
        presenter.view = this

        refreshLayout = requireView().findViewById(R.id.refreshLayout)
        lvEvent = requireView().findViewById(R.id.lvEvent)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnBack = requireView().findViewById(R.id.btnBack)
        llQuery = requireView().findViewById(R.id.llQuery)
        tabDevice = requireView().findViewById(R.id.tabDevice)
        tvDevice = requireView().findViewById(R.id.tvDevice)
        llHint = requireView().findViewById(R.id.llHint)
        tvHint = requireView().findViewById(R.id.tvHint)
        // Uses the alarm-record title only when checkSubDevice has found a sub-device whose model
        // code is the alarm model.
        tvTitle.text =
            if (subDevice != null && subDevice!!.modelCode== ProductModel.ALARM_DEVICE.modelCode) TextManager.getText(
                StringKey.DEVICE_ALARM_RECORD
            ) else TextManager.getText(StringKey.EVENT_TITLE)
        tvHint.text = TextManager.getText(StringKey.NO_EVENT_HINT)
        headView = HomgarHeader(getAppContext()).apply { init() }
        footerView = HomgarFooter(getAppContext())
        headView.loadStateTexts()
        footerView.loadStateTexts()
        refreshLayout.setRefreshHeader(headView)
        refreshLayout.setRefreshFooter(footerView)
        lvEvent.adapter = adapter
        // Load-more stays off until at least one event is held, while refresh is always on.
        refreshLayout.setEnableLoadMore(events.isNotEmpty())
        refreshLayout.setEnableRefresh(true)
        presenter.loadEventList(eventCode, mainDeviceId, subDeviceAddr, devicePort, null)
    }

    /**
     * Closes the host activity when the main device is gone or, for an address above 0, when the
     * sub-device is missing or its sid differs from the SID argument. subDevice is assigned before
     * that check, so it may end up null. For an address of 0 or less, subDevice is left unchanged.
     */
    fun checkSubDevice() {
        if (Business.getMainDevice(mainDeviceId) == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        if (subDeviceAddr > 0) {
            val device = Business.getSubDevice(mainDeviceId, subDeviceAddr)
            subDevice = device
            if (device == null || device.sid != subDeviceId) {
                ReactViewUtils.getHomGarActivity(this)?.finish()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        registerEffect(this, object : EffectHandler<EventDeviceEffect>() {
            override fun handleEffect(effect: EventDeviceEffect) {
                val handler = this
                effect.apply {
                    // Ignores the effect when there is neither a stored panel nor a device. It
                    // also ignores it when both exist with the same ID. Otherwise it stores the
                    // new device, checks the device again, hides the query bar and queues an
                    // action to run after the animation.
                    if (devicePanel==null&&device==null) return
                    if (devicePanel!=null&&device!=null&&devicePanel?.ID==device?.ID) return
                    devicePanel = device
                    checkSubDevice()
                    llQuery.visibility= View.GONE
                    runAfterAnimation(FragmentAction(this@DeviceEventFragment,21,handler))
                }
            }

            override fun shouldHandleEffect(effect: EventDeviceEffect): Boolean {
                return true
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = SpEventAdapter(getAppContext(),events)
        mainDeviceId = this.requireArguments().getString("MID", "")
        subDeviceAddr = this.requireArguments().getInt("addr", -1)
        devicePort = this.requireArguments().getInt("port")
        subDeviceId = this.requireArguments().getString("SID","")
        // Example: eventCode 0 becomes null, and eventCode 3 stays 3.
        var event = this.requireArguments().getInt("eventCode")
        eventCode= if (event==0) null else event

        devicePort = if (devicePort==-1 || devicePort==0) null else devicePort
        checkSubDevice()
        // For a sub-device a null port falls back to 1. For example, a port argument of 0 becomes
        // null and is then passed as 1.
        if (subDeviceAddr> 0) {
            if (devicePanel == null) {
                this.devicePanel = Business.getSubDevicePanel(
                    Business.getDeviceList(),
                    mainDeviceId,
                    subDeviceAddr,
                    devicePort.let { it?:1 },
                    1
                )
            }
        } else if (devicePanel == null) {
            devicePanel = Business.getMainDevicePanel(
                Business.getDeviceList(),
                mainDeviceId, 1
            )
        }
    }

    /**
     * Sets the presenter's view again and checks the device again each time the fragment returns
     * to the foreground.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        checkSubDevice()
        llQuery.visibility = View.GONE
    }

    /**
     * Appends a loaded page and sorts by timestamp in descending order. For example, timestamps 5,
     * 9 and 7 end as 9, 7 and 5. It then ends the load-more animation.
     */
    override fun showEvents(events: ArrayList<EventBean>) {
        filterValidEvents(events)
        this.events.addAll(events)
        if (this.events.size > 1) {
            this.events.sortWith(Comparator { x, y -> compareValues(y.timestamp, x.timestamp) })
        }
        updateAdapter(this.events)
        refreshLayout.finishLoadMore(400)
        refreshLayout.setEnableLoadMore(this.events.isNotEmpty())
    }

    // Drops events whose device is gone or that are not to be shown.
    fun filterValidEvents(events: ArrayList<EventBean>) {
        val iterator = events.iterator( )
        while ( iterator.hasNext( )) {
            val value = iterator.next( )
            var parentDevice: Any?
            if (value.addr==0) {
                parentDevice = Business.getMainDevice(value.mid)
            } else {
                parentDevice= Business.getSubDevice(
                    value.mid,
                    value.addr
                )
            }
            // Removing through the iterator edits the caller's list in place, so only the events
            // that are kept are merged afterwards.
            if (parentDevice==null) {
                iterator.remove()
            } else if (!EventCatalog.isKnownEvent(value)) iterator.remove()
        }
    }

    /**
     * Inserts refreshed events at the front, though the sort below decides the final order anyway.
     * It ends the refresh animation rather than the load-more one.
     */
    override fun showMoreEvents(events: ArrayList<EventBean>) {
        filterValidEvents(events)
        this.events.addAll(0, events)
        if (this.events.size > 1) {
            this.events.sortWith(Comparator { x, y -> compareValues(y.timestamp, x.timestamp) })
        }
        updateAdapter(this.events)
        refreshLayout.finishRefresh(400)
        refreshLayout.setEnableLoadMore(this.events.isNotEmpty())
    }

    /**
     * Shows the no-event hint only while the list is empty.
     */
    fun updateAdapter(events: ArrayList<EventBean>) {
        adapter.setEvents(events)
        if (events.isEmpty()) {
            llHint.visibility = View.VISIBLE
        } else {
            llHint.visibility = View.GONE
        }
    }

    override fun getLayoutId2(): Int =R.layout.fragment_device_event


}
