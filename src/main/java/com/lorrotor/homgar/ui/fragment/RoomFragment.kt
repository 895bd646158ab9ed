/*
 * Shows a grid of device panels and opens a device screen when a panel is tapped. The panels
 * belong either to the room passed in the arguments or, when no room is given, to all devices.
 * refreshData rebuilds the list from Business, applies a saved order in a room, and hands the
 * result to PanelAdapter. It runs on resume and on EventBus events while the fragment is resumed.
 * Dragging goes through the adapter's drag callbacks: onHolderDrag sets dragging, onMove swaps
 * neighbours in the adapter's dealList, and onHolderIdle saves the new order to a preference and
 * runs any refresh that was held back. A background RefreshThread asks for a redraw every five
 * seconds, and the handler skips it while a drag is in progress.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Message
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.Room
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.DeviceActivity
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import product.ProductCodes
import recycler.PanelAdapter
import app.text.Logger
import util.LongPreference
import java.util.ArrayList
import java.util.Collections

/**
 * Also serves as the drag callback for the DragHelper built in initView.
 */
class RoomFragment : BaseFragment(), PanelAdapter.DragConfig.Callback {

    companion object

    /**
     * Null when the arguments carry no room, which selects the all-devices view. refreshData
     * replaces it with the home's current room of the same RID when one is found.
     */
    private var room: Room? = null
    private lateinit var adapter: PanelAdapter
    private lateinit var layoutManager: GridLayoutManager
    /**
     * Started in initView and interrupted in onDestroy.
     */
    private var refreshThread: RefreshThread? = null
    /**
     * True between onHolderDrag and onHolderIdle. While it is set, refreshData only marks
     * refreshPending and the timed redraw is skipped, so the list is not replaced during a drag.
     */
    private var dragging = false
    /**
     * Set at the start of refreshData and cleared at its end, so it stays true only when a refresh
     * was skipped because of a drag. onHolderIdle then runs that refresh.
     */
    private var refreshPending = false
    /**
     * Starts as the list given to PanelAdapter and the span lookup. refreshData replaces it with
     * each newly built list.
     */
    private var devicePanels = ArrayList<DevicePanel>()
    /**
     * MID of the panel being dragged. In the all-devices view, onHolderIdle uses it to choose
     * which group's order to save.
     */
    private var draggedPanelId = ""

    /**
     * Targeted events are handled only when their target names this fragment. The type check comes
     * first, so a "single" event never reaches the action checks below, even if its action matches
     * one of them. Refreshes are skipped while the fragment is not resumed, because onResume
     * reloads anyway.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEvents(eventMsg: EventMsg) {
        when {
            eventMsg.type == "single" -> {
                if (eventMsg.target == "RoomFragment") {
                    when (eventMsg.action) {
                        Action.UPDATE_ROOM_DEVICES -> {
                            if (isResumed) {
                                refreshData()
                            }
                        }
                        // Expanding a view changes only how panels are drawn, so a redraw without
                        // a reload is enough.
                        Action.EXPANDED_VIEW -> runOnUiThread { adapter.notifyDataSetChanged() }
                        else -> {}
                    }
                }
            }
            eventMsg.action == Action.UPDATE_STATUS_CHANGE || eventMsg.action == Action.UPDATE_STATUS_COMPLETE -> {
                Logger.logError(logTag, "UPDATE_STATUS_CHANGE")
                if (isResumed) {
                    refreshData()
                }
            }
            eventMsg.action == Action.UPDATE_HOME_FRAGMENT -> {
                Logger.logError(logTag, "UPDATE_HOME_FRAGMENT")
                if (isResumed) {
                    refreshData()
                }
            }
            else -> {}
        }
    }

    /**
     * Records the start of a drag. The adapter position indexes dealList, which is the list onMove
     * reorders.
     */
    override fun onHolderDrag(viewHolder: RecyclerView.ViewHolder) {
        Logger.logError(logTag, "onHolderDrag")
        synchronized(this.dragging) {
            this.dragging = true
            draggedPanelId = (adapter.dealList[viewHolder.adapterPosition]).panelId.MID
        }
    }

    /**
     * Saves the order left by onMove. In the all-devices view it stores a comma list of the
     * dragged group's panels under a key that includes draggedPanelId. In a room it stores a JSON
     * array of every panel ID under the key that refreshData reads.
     */
    override fun onHolderIdle() {
        Logger.logError(logTag, "onHolderIdle")
        synchronized(this.dragging) {
            this.dragging = false
            if (room == null) {
                var deviceSort: String by LongPreference(
                    Business.SHARE_TARGET + "_sub_device_sort_" + this.draggedPanelId + "_" + Business.UID,
                    ""
                )
                // Each entry is the address, with _port appended for ports above 1. For example,
                // addresses 5 and 7 on ports 1 and 3 give "5,7_3".
                var sb = ""
                val panels = this.adapter.panelsOf(this.draggedPanelId)
                for (i in panels.indices) {
                    val devicePanel = panels[i]
                    sb = sb.plus(devicePanel.addr)
                    if (devicePanel.port > 1) {
                        sb = sb.plus("_").plus(devicePanel.port)
                    }
                    if (i != panels.size - 1) {
                        sb = sb.plus(",")
                    }
                }
                deviceSort = sb
            } else {
                // This key string is built exactly as in refreshData, so the two must change
                // together.
                var deviceSort: String by LongPreference(
                    Business.SHARE_TARGET + "-room_device_sort_" + Business.UID + '_' + Business.mHome?.HID + '_' + room?.RID,
                    ""
                )
                val panelIds = ArrayList<String>()
                for (devicePanel in this.adapter.dealList) {
                    panelIds.add(devicePanel.ID.toString())
                }
                // Saved in dealList order, e.g. ["b","a","c"], which refreshData later applies to
                // the room's panels.
                deviceSort = Gson().toJson(panelIds)
            }
            // A refresh skipped during the drag left refreshPending set. Running it now picks up
            // changes that arrived in the meantime.
            if (this.refreshPending) {
                refreshData()
            }
        }
    }

    override fun onPositionChanged(i: Int) {
    }

    /**
     * Moves the dragged item one step at a time by swapping adjacent dealList entries and
     * notifying each move, so a move from 2 to 5 swaps 2-3, then 3-4, then 4-5. In a room every
     * step is allowed. In the all-devices view a step goes ahead only when the neighbour has a
     * nonzero port, a pCode above 30 and the same MID. The first step that fails ends the move,
     * leaving the item where it got to.
     */
    override fun onMove(fromPosition: Int, toPosition: Int) {
        var i: Int
        if (fromPosition < toPosition) {
            i = 0
            while (i < toPosition - fromPosition) {
                val nextPanel = this.adapter.dealList[fromPosition + i + 1]
                if ((nextPanel.port != 0 && nextPanel.pCode > 30) || this.room != null) {
                    if (this.adapter.dealList[fromPosition + i].panelId.MID != nextPanel.panelId.MID && this.room == null) {
                        break
                    }
                    Collections.swap(this.adapter.dealList, fromPosition + i, fromPosition + i + 1)
                    Logger.logError(logTag, "swap list:" + this.adapter.dealList)
                    this.adapter.notifyItemMoved(fromPosition + i, fromPosition + i + 1)
                    Logger.logError(
                        logTag,
                        "notifyItemMoved: srcPosition=" + (i + fromPosition) + ", targetPosition=" + (i + fromPosition + 1)
                    )
                    i++
                } else {
                    return
                }
            }
            // The move toward the end is finished here. The loop below handles moves toward the
            // start of the list.
            return
        }
        // Same walk toward smaller positions, under the same neighbour rules: a move from 5 to 2
        // swaps 5-4, then 4-3, then 3-2.
        i = 0
        while (i < fromPosition - toPosition) {
            val previousPanel = this.adapter.dealList[fromPosition - i - 1]
            if ((previousPanel.port != 0 && previousPanel.pCode > 30) || this.room != null) {
                if (this.adapter.dealList[fromPosition - i].panelId.MID != previousPanel.panelId.MID && this.room == null) {
                    return
                }
                Collections.swap(this.adapter.dealList, fromPosition - i, fromPosition - i - 1)
                Logger.logError(logTag, "swap list:" + this.adapter.dealList)
                this.adapter.notifyItemMoved(fromPosition - i, fromPosition - i - 1)
                i++
            } else {
                return
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // requireArguments throws when the fragment has no arguments, so a bundle must always be
        // passed, although the room inside it may be absent.
        room = requireArguments().getParcelable("room")
        Logger.logError(logTag, this.toString() + "  onCreate  room id:" + room?.RID + ", name:" + room?.room)
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the fragment comes back, which covers events that were ignored while
        // it was not resumed.
        refreshData()
    }

    override fun initView() {
        // The adapter and the span lookup both start on devicePanels. The flag tells the adapter
        // whether this is the all-devices view.
        adapter = PanelAdapter(hostContext(), devicePanels, room == null, false)

        val gridLayoutManager = GridLayoutManager(hostContext(), 2)
        this.layoutManager = gridLayoutManager
        // Every position takes one of the two spans, so panels sit two to a row.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                devicePanels[position].deviceType
                return 1
            }
        }
        val rvPanel: RecyclerView = requireView().findViewById(R.id.rvPanel)
        rvPanel.layoutManager = layoutManager
        rvPanel.adapter = adapter
        val dragConfig = PanelAdapter.DragConfig()
        dragConfig.callback = this
        val dragHelper = PanelAdapter.DragHelper(dragConfig)
        val config = dragHelper.config
        config.longPressDragEnabled = true
        config.itemViewSwipeEnabled = false
        // Only a room view enables dragging here. The order it saves is the JSON list that
        // refreshData reads back for that room.
        config.dragEnabled = room != null
        dragHelper.attachToRecyclerView(rvPanel)
        // The timer thread starts once the adapter exists, because its handler redraws through the
        // adapter.
        val thread = RefreshThread()
        this.refreshThread = thread
        thread.start()
    }

    /**
     * Clicks on unsupported models do nothing. Panels with deviceType 0 pass their ID as "MID" and
     * are routed by gateway model code or by the pCode of the sub-device at index 1. Other panels
     * pass their ID as "id" and are routed by their own pCode. A pCode that matches no branch
     * opens nothing.
     */
    override fun initListener() {
        adapter.listener = object : PanelAdapter.ItemClickListener {
            override fun onItemClick(position: Int, devicePanel: DevicePanel) {
                if (!GlobalModelUtils.isSupported(devicePanel.modelCode)) {
                    return
                }
                val bundle = Bundle()
                // The ID comes from the dealList entry at the clicked position, while the model
                // and type checks use the panel handed to the callback.
                val clickedPanel = adapter.dealList[position]
                Logger.logError(
                    logTag,
                    "onItemClick list:" + adapter.dealList + ",position:" + position + ",panel:" + devicePanel
                )
                if (devicePanel.deviceType == 0) {
                    bundle.putString("MID", clickedPanel.ID)
                    val modelCode = devicePanel.modelCode
                    // Any of the four gateway model codes opens the gateway screen and ends the
                    // click.
                    if (modelCode == ProductCodes.GATEWAY.modelCode || modelCode == ProductCodes.GATEWAY_2.modelCode || modelCode == ProductCodes.GATEWAY_3.modelCode || modelCode == ProductCodes.GATEWAY_4.modelCode) {
                        startActivity(
                            QMUIFragmentActivity.intentOf(
                                hostContext(),
                                DeviceActivity::class.java,
                                GatewayFragment::class.java,
                                bundle
                            )
                        )
                        return
                    }
                    val subDevice = Business.getSubDevice(devicePanel.panelId.MID, 1)
                    val pCode = subDevice?.pCode
                    // Checks run in the order HWS388WRF_V7, HWS019WRF_V2, HWG004WRF. A missing
                    // sub-device or any other pCode returns without opening a screen.
                    if (pCode == null || pCode.toInt() != ProductCodes.HWS388WRF_V7.pCode) {
                        if (pCode != null && pCode.toInt() == ProductCodes.HWS019WRF_V2.pCode) {
                            val mainDevice = Business.getMainDevice(devicePanel.panelId.MID)
                            val firstSubDevice: Any? = mainDevice?.subDevices?.get(0)
                            Logger.logError(logTag, firstSubDevice.toString())
                            startActivity(
                                QMUIFragmentActivity.intentOf(
                                    hostContext(),
                                    DeviceActivity::class.java,
                                    HWS019WRF_V2Fragment::class.java,
                                    bundle
                                )
                            )
                            return
                        }
                        if (pCode == null || pCode.toInt() != ProductCodes.HWG004WRF.pCode) {
                            return
                        }
                        startActivity(
                            QMUIFragmentActivity.intentOf(
                                hostContext(),
                                DeviceActivity::class.java,
                                HWG004WRFFragment::class.java,
                                bundle
                            )
                        )
                        return
                    }
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            hostContext(),
                            DeviceActivity::class.java,
                            HWS388WRF_V7Fragment::class.java,
                            bundle
                        )
                    )
                    return
                }
                bundle.putString("id", clickedPanel.ID)
                val panelPCode = clickedPanel.pCode
                // The four controller pCodes share one rule. A model whose panel id equals the
                // TI_CORE_CONTROLLER model code as a string opens TiCoreControllerFragment. Any
                // other model, including an unknown one, opens ControllerFragment.
                if (panelPCode == ProductCodes.CONTROLLER.pCode) {
                    val modelPanelId =
                        GlobalModelUtils.getModel(clickedPanel.modelCode)?.modelPanel?.id
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            hostContext(),
                            DeviceActivity::class.java,
                            if (modelPanelId == ProductCodes.TI_CORE_CONTROLLER.modelCode.toString()) TiCoreControllerFragment::class.java else ControllerFragment::class.java,
                            bundle
                        )
                    )
                } else if (panelPCode == ProductCodes.CONTROLLER_2.pCode) {
                    val modelPanelId =
                        GlobalModelUtils.getModel(clickedPanel.modelCode)?.modelPanel?.id
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            hostContext(),
                            DeviceActivity::class.java,
                            if (modelPanelId == ProductCodes.TI_CORE_CONTROLLER.modelCode.toString()) TiCoreControllerFragment::class.java else ControllerFragment::class.java,
                            bundle
                        )
                    )
                } else if (panelPCode == ProductCodes.CONTROLLER_3.pCode) {
                    val modelPanelId =
                        GlobalModelUtils.getModel(clickedPanel.modelCode)?.modelPanel?.id
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            hostContext(),
                            DeviceActivity::class.java,
                            if (modelPanelId == ProductCodes.TI_CORE_CONTROLLER.modelCode.toString()) TiCoreControllerFragment::class.java else ControllerFragment::class.java,
                            bundle
                        )
                    )
                } else if (panelPCode == ProductCodes.CONTROLLER_4.pCode) {
                    val modelPanelId =
                        GlobalModelUtils.getModel(clickedPanel.modelCode)?.modelPanel?.id
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            hostContext(),
                            DeviceActivity::class.java,
                            if (modelPanelId == ProductCodes.TI_CORE_CONTROLLER.modelCode.toString()) TiCoreControllerFragment::class.java else ControllerFragment::class.java,
                            bundle
                        )
                    )
                } else if (panelPCode == ProductCodes.HTP115FRF.pCode) {
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            hostContext(),
                            DeviceActivity::class.java,
                            HTP115FRFFragment::class.java,
                            bundle
                        )
                    )
                } else if (panelPCode == ProductCodes.HCS003FRF.pCode) {
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            hostContext(),
                            DeviceActivity::class.java,
                            HCS003FRFFragment::class.java,
                            bundle
                        )
                    )
                } else if (panelPCode == ProductCodes.HCC018FRF.pCode) {
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            hostContext(),
                            DeviceActivity::class.java,
                            HCC018FRFFragment::class.java,
                            bundle
                        )
                    )
                } else if (panelPCode == ProductCodes.SENSOR.pCode) {
                    // From here on the sensor screens also receive the panel's pCode, so one
                    // screen can serve several codes, as HCS999FRF and HCS999FRF_2 do.
                    bundle.putInt("pCode", clickedPanel.pCode)
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            hostContext(),
                            DeviceActivity::class.java,
                            SensorFragment::class.java,
                            bundle
                        )
                    )
                } else if (panelPCode == ProductCodes.HCS008FRF.pCode) {
                    bundle.putInt("pCode", clickedPanel.pCode)
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            hostContext(),
                            DeviceActivity::class.java,
                            HCS008FRFFragment::class.java,
                            bundle
                        )
                    )
                } else if (panelPCode == ProductCodes.SECOND_SENSOR.pCode) {
                    bundle.putInt("pCode", clickedPanel.pCode)
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            hostContext(),
                            DeviceActivity::class.java,
                            SecondSensorFragment::class.java,
                            bundle
                        )
                    )
                } else if (panelPCode == ProductCodes.HCS999FRF.pCode) {
                    bundle.putInt("pCode", clickedPanel.pCode)
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            hostContext(),
                            DeviceActivity::class.java,
                            HCS999FRFFragment::class.java,
                            bundle
                        )
                    )
                } else if (panelPCode == ProductCodes.HCS999FRF_P.pCode) {
                    bundle.putInt("pCode", clickedPanel.pCode)
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            hostContext(),
                            DeviceActivity::class.java,
                            HCS999FRF_PFragment::class.java,
                            bundle
                        )
                    )
                } else if (panelPCode == ProductCodes.HCS999FRF_2.pCode) {
                    bundle.putInt("pCode", clickedPanel.pCode)
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            hostContext(),
                            DeviceActivity::class.java,
                            HCS999FRFFragment::class.java,
                            bundle
                        )
                    )
                } else if (panelPCode == ProductCodes.HCS999FRF_P_2.pCode) {
                    bundle.putInt("pCode", clickedPanel.pCode)
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            hostContext(),
                            DeviceActivity::class.java,
                            HCS999FRF_PFragment::class.java,
                            bundle
                        )
                    )
                } else if (panelPCode == ProductCodes.HCS666FRF_X.pCode) {
                    bundle.putInt("pCode", clickedPanel.pCode)
                    // The HCS0528ARF screen is chosen by model panel id. Other models, and unknown
                    // ones, fall back to HCS666FRF_XFragment.
                    val model = GlobalModelUtils.getModel(devicePanel.modelCode)
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            hostContext(),
                            DeviceActivity::class.java,
                            if (model?.modelPanel?.id == ProductCodes.HCS0528ARF.modelCode.toString()) HCS0528ARFFragment::class.java else HCS666FRF_XFragment::class.java,
                            bundle
                        )
                    )
                } else if (panelPCode == ProductCodes.HCS012ARF.pCode) {
                    bundle.putInt("pCode", clickedPanel.pCode)
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            hostContext(),
                            DeviceActivity::class.java,
                            HCS012ARFFragment::class.java,
                            bundle
                        )
                    )

                } else if (panelPCode == ProductCodes.HCS0530THO.pCode) {
                    bundle.putInt("pCode", clickedPanel.pCode)
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            hostContext(),
                            DeviceActivity::class.java,
                            HCS0530THOFragment::class.java,
                            bundle
                        )
                    )

                } else if (panelPCode == ProductCodes.VD201.pCode) {
                    bundle.putInt("pCode", clickedPanel.pCode)
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            hostContext(),
                            DeviceActivity::class.java,
                            VD201Fragment::class.java,
                            bundle
                        )
                    )
                }

            }

            override fun onClear() {
            }
        }
    }

    /**
     * Every five seconds it posts message 1 to refreshHandler, which redraws the grid.
     */
    private inner class RefreshThread : Thread() {
        var stopped = false
        /**
         * Also sets the flag, so the loop ends even when the interrupt arrives outside sleep.
         */
        override fun interrupt() {
            super.interrupt()
            this.stopped = true
        }

        /**
         * The flag is checked once per tick. An interrupt during sleep ends the loop through the
         * catch.
         */
        override fun run() {
            while (!stopped) {
                try {
                    sleep(5000)
                    refreshHandler.sendEmptyMessage(1)
                } catch (e: InterruptedException) {
                    this.stopped = true
                }
            }
        }
    }

    /**
     * Only redraws from the adapter's current lists; new data arrives only through refreshData.
     * Message 1 is ignored while a drag is in progress.
     */
    private val refreshHandler: Handler = object : Handler() {
        override fun handleMessage(message: Message) {
            super.handleMessage(message)
            if (message.what == 1 && !this@RoomFragment.dragging) {
                this@RoomFragment.adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Stops the timer so it posts no more redraws for this fragment. The reference is cleared only
     * if the thread was still running.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (this.refreshThread != null && this.refreshThread!!.isAlive) {
            this.refreshThread?.interrupt()
            this.refreshThread = null
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_room
    }

    /**
     * Rebuilds devicePanels from Business and pushes the result into the adapter. The all-devices
     * view takes every panel. A room view first refreshes room from the current home by RID,
     * keeping the old room if the home or room is missing, and then orders its panels by the saved
     * ID list.
     */
    private fun refreshData() {
        refreshPending = true
        // refreshPending stays true, so onHolderIdle can run this again after the drag.
        if (dragging) {
            return
        }
        if (room == null) {
            devicePanels =
                Business.getAllDevicePanels(Business.deviceList, 0, true)
        } else {
            val home = Business.mHome
            room = if (home != null) {
                home.getRoom(room?.RID ?: "") ?: room
            } else {
                room
            }
            val currentRoom = room
            if (currentRoom != null) {
                val roomDevicePanels =
                    Business.getRoomDevicePanels(Business.deviceList, currentRoom, 0)
                devicePanels = roomDevicePanels
                val sortedList: ArrayList<DevicePanel>
                if (roomDevicePanels.isNullOrEmpty()) {
                    sortedList = ArrayList()
                } else {
                    // Sorting removes entries from a clone, so the list returned by Business is
                    // left as it was.
                    val panels = roomDevicePanels.clone() as ArrayList<DevicePanel>
                    if (panels.isEmpty()) {
                        sortedList = ArrayList()
                    } else {
                        val deviceSort: String by LongPreference(
                            Business.SHARE_TARGET + "-room_device_sort_" + Business.UID + '_' + Business.mHome?.HID + '_' + room?.RID,
                            ""
                        )
                        val deviceSorts: ArrayList<String>? = Gson().fromJson(
                            deviceSort,
                            object : TypeToken<ArrayList<String>>() {}.type
                        )
                        // A missing or empty saved list keeps the order from Business.
                        if (deviceSorts == null || deviceSorts.isEmpty()) {
                            sortedList = panels
                        } else {
                            sortedList = ArrayList()
                            // Saved ids first, in saved order; panels without a saved position follow
                            for (sortId in deviceSorts) {
                                // Each saved ID pulls every panel with that ID out of panels. With
                                // saved ["b","a"] and panels [a, b, c], the result is [b, a] and
                                // then c. Saved IDs that are no longer present match nothing, and
                                // a repeated ID finds nothing the second time.
                                var i = 0
                                while (i < panels.size) {
                                    if (sortId == panels[i].ID) {
                                        sortedList.add(panels[i])
                                        panels.removeAt(i)
                                    } else {
                                        i++
                                    }
                                }
                            }
                            // Panels with no saved position, such as ones added since the order
                            // was saved, follow in their Business order.
                            sortedList.addAll(panels)
                        }
                    }
                }
                devicePanels = sortedList
            }
        }
        Logger.logError(
            logTag,
            "updateData room id:" + room?.RID + ", name:" + room?.room + ", list size:" + devicePanels.size
        )
        // The adapter's old list is emptied first, and the adapter takes the new list only when it
        // has entries, so an empty result leaves an empty grid.
        adapter.panelList.clear()
        if (devicePanels.isNotEmpty()) {
            adapter.panelList = devicePanels
        }
        // dealList, which clicks, drags and onMove index by adapter position, is refreshed here
        // before the redraw.
        adapter.refreshDealList()
        adapter.notifyDataSetChanged()
        refreshPending = false
    }
}
