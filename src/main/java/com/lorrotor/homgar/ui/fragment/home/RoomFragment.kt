/*
 * Shows device panels in a RecyclerView, either every device of the home (when room is null) or
 * only those of one room. updateData builds the panel list from Business.deviceList, applies a
 * saved order in room mode, picks a one- or two-column layout and hands the list to the adapter. A
 * RefreshThread posts a tick to refreshHandler on the main looper every second. The handler
 * redraws periodically and, while the fragment is resumed, starts or stops a BLE home scan through
 * EventBus. The drag callbacks set the dragging flag, swap items as they move, and save the new
 * order when the drag ends, running any update that was deferred during the drag. initView must
 * run before initData, because initData uses the adapter and button that initView assigns.
 */
package com.lorrotor.homgar.ui.fragment.home

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ble2.BleHelper
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.Room
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.service.BleService
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.ChooseRealDeviceFragment
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import app.activity.ReactViewUtils.getHomGarActivity
import java.util.Collections
import navigation.DeviceNavigator
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.ui.ClickBinder
import app.text.Logger
import app.text.PreferenceDelegate
import text.StringKey
import app.text.TextManager
import app.ui.adapter.DeviceCardAdapter
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.matchesMode

/**
 * Implements DragListener so the drag helper built in initView reports drag start, moves and idle
 * back to this fragment.
 */
class RoomFragment :

    BaseFragment(),

    DeviceCardAdapter.DragCallback.DragListener {

    companion object



    /**
     * Null means the all-devices view. It is set from the "room" argument in onCreate and replaced
     * in updateData by the home's current copy of the room.
     */
    @JvmField

    var room: Room? = null

    /**
     * Starts at 0, so the first updateData always sees a change (the count is 1 or 2) and installs
     * a layout manager.
     */
    private var spanCount = 0

    private lateinit var adapter: DeviceCardAdapter

    lateinit var rvPanel: RecyclerView

    private lateinit var llHint: LinearLayout

    private lateinit var tvHint: TextView

    private lateinit var btnAddDevice: Button

    private var refreshThread: RefreshThread? = null

    /**
     * While true, updateData only records needsUpdate and returns, and refresh ticks skip redraws,
     * so the list is not replaced mid-drag.
     */
    private var dragging = false


    /**
     * Set on entry to updateData and cleared only when it completes; onDragIdle reruns updateData
     * if it is still set.
     */
    private var needsUpdate = false


    private var panels: ArrayList<DevicePanel> = ArrayList()


    /**
     * The preference key is scoped by share target, home id and user id; true selects one column
     * and the default false selects two.
     */
    private val isListType: Boolean by PreferenceDelegate(

        "${Business.SHARE_TARGET}_list_type_${Business.mHome?.hid}_${Business.UID}",

        false

    )


    /**

     * 当前拖动的子设备所属网关的mid

     */

    private var dragPanelId = ""



    private val refreshHandler: Handler = object : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {

            super.handleMessage(msg)

            if (msg.what == 1) {

                // arg1 counts ticks from 1, so the full redraw happens on ticks 5, 10, 15 and so
                // on, about every five seconds, unless a drag is in progress.
                if (msg.arg1 % 5 == 0 && !dragging) {

                    adapter.notifyDataSetChanged()

                }

                // The scan decision runs only for the resumed fragment.
                if (isResumed) {

                    // First looks for any device whose pcode is the BLE main device.
                    var hasZg = false

                    for (i in Business.deviceList) {

                        if (i.pcode == ProductModel.BLE_MAIN_DEVICE.pCode) {

                            hasZg = true

                            break

                        }

                    }

                    if (!hasZg) {

                        // If none is found, looks inside the subDevices of devices with modelCode
                        // 0 for a BLE sub device.
                        for (i in Business.deviceList.filter { it.modelCode == 0 }) {

                            if (i.subDevices?.any { it.pcode == ProductModel.BLE_SUB_DEVICE.pCode } == true) {

                                hasZg = true

                                break

                            }

                        }

                    }

                    if (hasZg) {

                        // A start request is posted only when no scan is already running, so
                        // repeated ticks do not restart it.
                        if (BleHelper.getInstance().isScanning()) {

                            return

                        }

                        val bm = UtilityHelper.createEventMsg("BleService")

                        bm.action = Action.BLE_EVENT_START_SCAN

                        bm.data3 = BleService.ScanMode.HomeScan

                        EventBus.getDefault().post(bm)

                        return

                    }

                    // With no BLE device present, a stop is posted only if a scan is running.
                    if (BleHelper.getInstance().isScanning()) {

                        val bm2 = UtilityHelper.createEventMsg("BleService")

                        bm2.action = Action.BLE_EVENT_STOP_SCAN

                        EventBus.getDefault().post(bm2)

                    }

                }

            }

        }

    }



    public override fun getLayoutId2(): Int {

        return R.layout.fragment_room

    }



    /**
     * Marks the drag as started and remembers the MID of the dragged panel's gateway; onDragIdle
     * uses it to save sub-device order.
     */
    public override fun onDragStarted(viewHolder: RecyclerView.ViewHolder?) {

        Logger.logError(TAG, "onHolderDrag")

        synchronized(dragging as Any) {

            dragging = true

            val position: Int = viewHolder!!.absoluteAdapterPosition

            Logger.logError(TAG, "onHolderDrag position:" + position)

            // absoluteAdapterPosition can be -1 when the holder has no position; dragPanelId then
            // keeps its previous value.
            if (position >= 0 && position < this.adapter.dealList.size) {

                val entry = this.adapter.dealList[viewHolder.absoluteAdapterPosition]

                this.dragPanelId = entry.panelId.MID

            }

        }

    }



    /**
     * Wires click handling on the adapter and on the add-device button.
     */
    public override fun initData() {

        this.adapter.listener = object : DeviceCardAdapter.OnDeviceClickListener {

            public override fun onDeviceClicked(pos: Int, panel: DevicePanel) {

                // Clicks on panels with an unknown model code are ignored.
                if (!GlobalModelUtils.isKnownModel(panel.modelCode)) {

                    return

                }

                val bd = Bundle()

                // The id comes from adapter.dealList at pos. deviceType 0 opens a main device
                // keyed by MID; any other type opens a sub device with id and pCode.
                val dp = adapter.dealList[pos]

                Logger.logError(TAG, "onItemClick position:" + pos + ",panel:" + panel)

                if (panel.deviceType == 0) {

                    bd.putString("MID", dp.ID)

                    val activity = getHomGarActivity(this@RoomFragment)

                    if (activity == null) {

                        return

                    }

                    DeviceNavigator.openMainDevice(activity, dp.ID, panel.modelCode, bd)

                    return

                }

                bd.putString("id", dp.ID)

                bd.putInt("pCode", dp.pCode)

                val activity2 = getHomGarActivity(this@RoomFragment)

                if (activity2 == null) {

                    return

                }

                DeviceNavigator.openSubDevice(activity2, dp.pCode, dp.modelCode, bd)

            }



            public override fun onAddClicked() {



            }



        }

        btnAddDevice.let {

            ClickBinder.bind(it) {

                // Opens SmartConfigActivity hosting ChooseRealDeviceFragment.
                startActivity(

                    QMUIFragmentActivity.intentOf(

                        getAppContext(),

                        SmartConfigActivity::class.java,

                        ChooseRealDeviceFragment::class.java,

                        null

                    )

                )

            }

        }

    }



    public override fun initView() {

        this.rvPanel = requireView().findViewById(R.id.rvPanel)

        this.llHint = requireView().findViewById(R.id.llHint)

        this.tvHint = requireView().findViewById(R.id.tvHint)

        this.btnAddDevice = requireView().findViewById(R.id.btnAddDevice)

        // The third argument tells the adapter whether this is the all-devices view.
        val adapter: DeviceCardAdapter =

            DeviceCardAdapter(getAppContext(), this.panels, this.room == null)

        this.adapter = adapter

        // On first creation spanCount is 0, so a linear layout is used until updateData sets the
        // real column count.
        val layoutManager = if (this.spanCount > 1) GridLayoutManager(

            getAppContext(),

            this.spanCount

        ) else LinearLayoutManager(getAppContext())

        rvPanel.setLayoutManager(layoutManager)

        rvPanel.setAdapter(adapter)

        val callback = DeviceCardAdapter.DragCallback()

        callback.listener = this



        val dragItemTouchHelper = DeviceCardAdapter.DragItemTouchHelper(callback)

        val callback2 = dragItemTouchHelper.allDragCallback

        callback2.swipeEnabled = true

        // Long-press dragging is off. Adding moves is allowed only inside a room.
        callback2.longPressDragEnabled = false

        callback2.addMoveAllowed = room != null

        dragItemTouchHelper.attachToRecyclerView(this.rvPanel)


        // Stops any earlier thread before starting a new one, so a recreated view does not leave
        // two threads posting ticks.
        this.refreshThread?.interrupt()

        this.refreshThread = RefreshThread().also { it.start() }

    }



    @Subscribe(threadMode = ThreadMode.MAIN)

    public fun dealEvents(msg: EventMsg) {

        // Messages in single mode act only when targeted at RoomFragment. Other actions are
        // handled regardless of target.
        if (matchesMode(msg, "msg", "single")) {

            if (msg.target == "RoomFragment") {

                if (msg.action == Action.UPDATE_ROOM_DEVICES) {

                    // Only the resumed fragment rebuilds; others catch up through updateData in
                    // onResume.
                    if (isResumed) {

                        updateData()

                    }

                } else if (msg.action == Action.EXPANDED_VIEW) {

                    runOnUiThread { adapter.notifyDataSetChanged() }

                }

            }

        } else if (msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE) {

            Logger.logError(TAG, "UPDATE_STATUS_CHANGE")

            if (isResumed) {

                updateData()

            }

        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {

            Logger.logError(TAG, "UPDATE_HOME_FRAGMENT")

            if (isResumed) {

                updateData()

            }

        }

    }



    /**
     * Rebuilds panels from the current device data, defers itself while dragging, and updates the
     * hint, layout and adapter.
     */
    public fun updateData() {

        needsUpdate = true

        if (dragging) {

            return

        }

        if (room == null) {

            // All-devices view: every panel is taken with no saved ordering applied.
            panels = Business.getAllDevicePanels(Business.deviceList, 0, true)

            if (panels.isEmpty()) {

                // The empty hint is shown only to the home owner or to a user whose rightCode is
                // 1.
                val isOwner: Boolean = (Business.mHome?.owner == 1)

                val rightCode: Boolean = (Business.mHome?.rightCode == 1)

                if (isOwner || rightCode) {

                    llHint.visibility = View.VISIBLE

                } else {

                    llHint.visibility = View.GONE

                }

            } else {

                llHint.visibility = View.GONE

            }

        } else {

            val home = Business.mHome

            // Looks up the room again by rid in the current home, falling back to the stored room
            // when there is no home or no match.
            val realRoom: Room? =

                if (home != null) home.getRoom(room?.rid ?: "") ?: room else room

            room = realRoom

            if (realRoom != null) {

                val roomPanels = Business.getRoomDevicePanels(

                    Business.deviceList,

                    realRoom,

                    0

                )

                this.panels = roomPanels

                var list: ArrayList<DevicePanel>

                if (roomPanels.isNullOrEmpty()) {

                    list = ArrayList()

                } else {

                    @Suppress("UNCHECKED_CAST")

                    list = roomPanels.clone() as ArrayList<DevicePanel>

                    if (list.isEmpty()) {

                        list = ArrayList()

                    } else {

                        // Same key that onDragIdle's room branch writes, so the order saved after
                        // a drag is applied here.
                        val deviceSort by PreferenceDelegate(

                            "${Business.SHARE_TARGET}-room_device_sort_${Business.UID}_${Business.mHome?.hid}_${room?.rid}",

                            ""

                        )

                        // sort entries without "_" are stored as newId, the others as ID

                        val type = !deviceSort.contains("_")

                        // Gson yields null for an empty string, which leaves the list unsorted.
                        val deviceSorts: ArrayList<String>? = Gson().fromJson(

                            deviceSort,

                            object : TypeToken<ArrayList<String>>() {}.type

                        )

                        if (deviceSorts != null && !deviceSorts.isEmpty()) {

                            val sortedList: ArrayList<DevicePanel> = ArrayList()

                            // Example: saved ["b","a"] and list [a,b,c] give sortedList [b,a]. The
                            // leftover c is then appended, giving [b,a,c].
                            for (sortedName in deviceSorts) {

                                var x = 0

                                // x advances only when nothing is removed, so every panel matching
                                // the same id is moved and none is skipped.
                                while (x < list.size) {

                                    if ((sortedName == (if (type) list[x].newId else list[x].ID))) {

                                        sortedList.add(list[x])

                                        list.removeAt(x)

                                    } else {

                                        x++

                                    }

                                }

                            }

                            // Panels not named in the saved order keep their relative order at the
                            // end.
                            sortedList.addAll(list)


                            list = sortedList

                        }

                    }

                }

                this.panels = list

            }

        }

        Logger.logError(

            TAG,

            "updateData room id:" + room?.rid + ", name:" + room?.roomName + ", list size:" + this.panels.size

        )

        val count = if (isListType) 1 else 2

        if (count != spanCount) {

            this.spanCount = count

            val layoutManager =

                if (count > 1)

                    GridLayoutManager(getAppContext(), this.spanCount)

                else

                    LinearLayoutManager(getAppContext())

            rvPanel.setLayoutManager(layoutManager)

            // The adapter is set again after the layout manager is replaced.
            rvPanel.setAdapter(adapter)

        }

        adapter.updateDevices("-1", panels)

        needsUpdate = false

    }



    /**

     * 拖动条目回调

     */

    override fun onDragIdle() {

        // Ends the drag and persists the new order, using a different key and format for each
        // view.
        Logger.logError(TAG, "onHolderIdle")

        synchronized(dragging as Any) {

            dragging = false

            // All-devices view: the order is saved per gateway MID and user.
            if (room == null) {

                var deviceSort by PreferenceDelegate(

                    "${Business.SHARE_TARGET}_sub_device_sort_${dragPanelId}_${Business.UID}",

                    ""

                )

                var subIdArr = ""

                val list = adapter.filterByMid(dragPanelId)

                var index = 0

                // Joins the newIds of that gateway's panels with commas and no trailing comma;
                // newIds 11, 12 and 13 give "11,12,13".
                while (index < list.size) {

                    subIdArr = subIdArr + list[index].newId

                    if (index != list.size - 1) {

                        subIdArr = subIdArr + ","

                    }

                    index++

                }

                deviceSort = subIdArr

            } else {

                var deviceSort by PreferenceDelegate(

                    "${Business.SHARE_TARGET}-room_device_sort_${Business.UID}_${Business.mHome?.hid}_${room?.rid}",

                    ""

                )

                // Room view: every panel's newId, in the current dealList order, is stored as a
                // JSON array of strings.
                val sortIds: ArrayList<String> = ArrayList()

                for (panel in adapter.dealList) {

                    sortIds.add(panel.newId.toString())

                }

                val json: String = Gson().toJson(sortIds)

                Logger.logError(TAG, "json:$json")

                deviceSort = json

            }

            // Applies an update that arrived during the drag and was skipped by the dragging
            // guard.
            if (needsUpdate) {

                updateData()

            }

        }

    }



    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // requireArguments throws if the fragment was created without arguments.
        room = requireArguments().getParcelable("room")

        Logger.logError(

            TAG,

            java.lang.StringBuilder()

                .append(this)

                .append("  onCreate  room id:")

                .append(room?.rid)

                .append(", name:")

                .append(room?.roomName)

                .toString()

        )

    }



    public override fun onDestroy() {

        super.onDestroy()

        // The thread is interrupted and released only while it is still alive.
        val rt = refreshThread

        if (rt != null) {

            if (rt.isAlive) {

                refreshThread?.interrupt()

                refreshThread = null

            }

        }

    }

    /**
     * Moves the item one step at a time from source toward target, swapping adjacent entries, and
     * stops at the first neighbour that is not allowed. In the all-devices view a neighbour
     * qualifies only if its port is nonzero, its pCode is above 30 and it shares the moving item's
     * panelId.MID. In a room every neighbour qualifies. Example: for source 2 and target 5, the
     * item swaps 2↔3, 3↔4 and 4↔5; if index 4 fails the check, it stays at 3.
     */
    override fun onMove(source: Int, target: Int) {

        if (source < target) {

            // 向下拖动

            var tick = 0

            while (tick < target - source) {

                val panel = adapter.dealList[source + tick + 1]

                if ((panel.port != 0 && panel.pCode > 30) || room != null) {

                    if (adapter.dealList[source + tick].panelId.MID == panel.panelId.MID ||

                        room != null

                    ) {

                        Collections.swap(adapter.dealList, source + tick, source + tick + 1) // 交换元素的位置

                        Logger.logError(TAG, "swap list:${adapter.dealList}")

                        adapter.notifyItemMoved(source + tick, source + tick + 1) // 更新界面显示

                        Logger.logError(TAG, "notifyItemMoved: srcPosition=${source + tick}, targetPosition=${source + tick + 1}")

                    } else {

                        return

                    }

                } else {

                    return

                }

                tick++

            }

        } else {

            // 向上拖动

            var tick = 0

            // Mirror of the downward walk; source equal to target runs zero steps.
            while (tick < source - target) {

                val panel = adapter.dealList[source - tick - 1]

                if ((panel.port != 0 && panel.pCode > 30) || room != null) {

                    if (adapter.dealList[source - tick].panelId.MID == panel.panelId.MID ||

                        room != null

                    ) {

                        Collections.swap(adapter.dealList, source - tick, source - tick - 1) // 交换元素的位置

                        Logger.logError(TAG, "swap list:${adapter.dealList}")

                        adapter.notifyItemMoved(source - tick, source - tick - 1) // 更新界面显示

                    } else {

                        return

                    }

                } else {

                    return

                }

                tick++

            }

        }

    }


    public override fun onResume() {

        super.onResume()

        // The texts are refreshed on every resume, before the list is rebuilt.
        tvHint.text = TextManager.getText(StringKey.NO_DEVICE_HINT)

        btnAddDevice.text = TextManager.getText(StringKey.ADD_DEVICE)

        updateData()

    }

    /**

     * 拖动条目回调 结束

     *

     * @param itemPosition

     */

    override fun onDragFinished(itemPosition: Int) {
        // no-op
    }


    /**
     * Ticks once a second until interrupted; each tick carries an increasing counter in arg1.
     */
    private inner class RefreshThread : Thread() {

        private var stopped = false


        private var tick = 1



        /**
         * Also sets stopped, so the loop ends even when the interrupt arrives outside sleep.
         */
        override fun interrupt() {

            super.interrupt()

            this.stopped = true

        }



        override fun run() {

            while (!this.stopped) {

                try {

                    // The sleep is where an interrupt normally surfaces as InterruptedException.
                    sleep(1000L)

                    val msg = Message()

                    msg.what = 1

                    msg.arg1 = this.tick

                    // The tick is delivered to the main looper, so the handler's adapter and
                    // EventBus calls run on the UI thread.
                    this@RoomFragment.refreshHandler.sendMessage(msg)

                    this.tick++

                } catch (_: InterruptedException) {

                    this.stopped = true

                }

            }

        }

    }

}
