/*
 * Shows a room's devices, or every device of the current home when no room argument is given, in a
 * RecyclerView that is a one-column list or a two-column grid depending on a stored preference.
 * refreshList reloads the data from Business, swaps the layout manager when the column count
 * changes and shows or hides the add-device panel; it runs on resume, on EventBus messages and
 * after a drag. Drag reordering swaps entries in adapter.dealList, and onDragEnded stores the
 * resulting device-id order as JSON. A background thread asks the handler to redraw every 5
 * seconds. The dragging and refreshPending flags hold refreshes back until a drag ends.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.devicedata.SubDeviceInfo
import app.dialog.CommonUtils
import app.dispatch.TaskRunnable
import app.text.Logger
import app.text.PreferenceDelegate
import text.StringKey
import app.text.StringResources
import app.ui.adapter.matchesMode
import adapter.DeviceListAdapter
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.Room
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.ChooseRealDeviceFragment
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.google.gson.Gson
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import org.greenrobot.eventbus.Subscribe
import app.helpers.getHomGarActivity
import navigation.DeviceNavigator
import org.greenrobot.eventbus.ThreadMode
import app.ui.ClickBinder

class SpRoomFragment : BaseFragment(), DeviceListAdapter.DragCallback.DragListener {

    @kotlin.jvm.JvmField
    var deviceBeans: ArrayList<SubDeviceInfo> = arrayListOf()
    /**
     * Read from the "room" argument in onCreate; null selects whole-home mode, which loads all
     * devices, may show the add panel and uses a different sort key.
     */
    private var room: Room? = null
    /**
     * Starts at 1 so initView builds a linear manager; refreshList switches it to 2 when
     * isListType is false.
     */
    private var spanCount = 1

    private lateinit var adapter: DeviceListAdapter
    lateinit var rvPanel: RecyclerView
    private lateinit var llAddDevice: LinearLayout
    private lateinit var btnAddDevice: Button
    private lateinit var layoutManager: LinearLayoutManager

    private var refreshThread: RefreshThread? = null
    private var dragging = false
    /**
     * Set when refreshList is called and cleared only when the list is actually reloaded, so
     * onDragEnded knows a skipped refresh is owed.
     */
    private var refreshPending = false

    /**
     * Handler() binds to the looper of the thread that constructs the fragment. Message 1 comes
     * from RefreshThread; the redraw is skipped while dragging so the moving row is not rebound.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                if (!dragging) adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Key combines the share target, home hid and UID; the default false means grid layout.
     */
    private var isListType by PreferenceDelegate(
        Business.SHARE_TARGET + "_list_type_" + Business.mHome?.hid + "_" + Business.UID,
        false
    )

    override fun initData() {
        adapter.listener = object : DeviceListAdapter.OnItemClickListener {
            override fun onDeviceClick(position: Int, deviceBean: SubDeviceInfo) {
                val model = deviceBean.modelCode
                // Taps on models GlobalModelUtils does not know are ignored.
                if (!GlobalModelUtils.isKnownModel(model)) return
                val bundle = Bundle()
                // The navigation data comes from adapter.dealList at the tapped position,
                // alongside the deviceBean passed in.
                val device = adapter.dealList[position]
                Logger.logError(TAG, "onItemClick position:$position,deviceBean:$deviceBean")
                // Channel 0 opens the device by mid; otherwise a sub-device id is built as
                // mid_channel_1, e.g. mid "A" with channel 3 gives "A_3_1".
                if (deviceBean.channel == 0) {
                    bundle.putString("MID", device.mid)
                    val activity = getHomGarActivity() ?: return
                    DeviceNavigator.openDevice(activity, device.mid, deviceBean.modelCode, bundle)
                } else {
                    bundle.putString("id", deviceBean.mid + "_" + deviceBean.channel + "_1")
                    bundle.putInt("pCode", device.pCode)
                    val activity = getHomGarActivity() ?: return
                    DeviceNavigator.openSubDevice(activity, deviceBean.pCode, device.modelCode, bundle)
                }
            }

            override fun onAddClick() {}
        }
        // Opens SmartConfigActivity hosting ChooseRealDeviceFragment to start adding a device.
        ClickBinder.bind(btnAddDevice) {
            startActivity(
                QMUIFragmentActivity.intentOf(
                    appContext,
                    SmartConfigActivity::class.java,
                    ChooseRealDeviceFragment::class.java,
                    null
                )
            )
        }
    }

    /**
     * Must run before initData and refreshList, which use these lateinit views and the adapter.
     */
    override fun initView() {
        rvPanel = requireView().findViewById(R.id.rvPanel)
        llAddDevice = requireView().findViewById(R.id.llAddDevice)
        btnAddDevice = requireView().findViewById(R.id.btnAddDevice)
        adapter = DeviceListAdapter(appContext, deviceBeans, false)
        layoutManager = if (spanCount > 1) GridLayoutManager(appContext, spanCount)
        else androidx.recyclerview.widget.LinearLayoutManager(appContext)

        rvPanel.layoutManager = layoutManager
        rvPanel.adapter = adapter

        val callback = DeviceListAdapter.DragCallback()
        callback.listener = this
        val touchHelper = DeviceListAdapter.DragTouchHelper(callback)
        // Swipe and drag are on but long-press dragging is off; drag events come back to this
        // fragment through callback.listener.
        touchHelper.callback.swipeEnabled = true
        touchHelper.callback.longPressEnabled = false
        touchHelper.callback.dragEnabled = true
        touchHelper.attachToRecyclerView(rvPanel)

        // Started once here and interrupted in onDestroy.
        refreshThread = RefreshThread()
        refreshThread?.start()
        refreshList()
    }

    override fun getLayoutId2(): Int = R.layout.fragment_sp_room

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEvents(msg: EventMsg) {
        // Single-mode messages are handled only when addressed to "SpRoomFragment".
        if (msg.matchesMode("msg", "single")) {
            if (msg.target == "SpRoomFragment") {
                if (msg.action == Action.UPDATE_ROOM_DEVICES) {
                    // Events arriving while not resumed are dropped; onResume calls refreshList,
                    // so the list catches up then.
                    if (isResumed) refreshList()
                } else if (msg.action == Action.EXPANDED_VIEW) {
                    runAfterAnimation(TaskRunnable(this, 11))
                }
            }
        } else if (msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE) {
            Logger.logError(TAG, "UPDATE_STATUS_CHANGE")
            if (isResumed) refreshList()
        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            Logger.logError(TAG, "UPDATE_HOME_FRAGMENT")
            if (isResumed) refreshList()
        }
    }

    fun refreshList() {
        CommonUtils.bindButtonText(
            StringResources.instance,
            StringKey.ADD_DEVICE,
            btnAddDevice
        )
        // Set before the dragging check so a refresh requested mid-drag is replayed by
        // onDragEnded.
        refreshPending = true
        // While an item is being dragged the list is left alone; onDragEnded refreshes it afterwards
        if (!dragging) {
            if (room == null) {
                deviceBeans = Business.allDeviceBeans
            } else {
                // Re-reads the room from the current home by rid to pick up changes, keeping the
                // old object if the lookup returns null.
                room = Business.mHome?.getRoom(room?.rid ?: "") ?: room
                room?.let { deviceBeans = Business.getRoomDeviceBeans(it) }
            }
            Logger.logError(TAG, "updateData room id:${room?.rid}, name:${room?.roomName}, list size:${deviceBeans.size}")

            val newSpanCount = if (isListType) 1 else 2
            // The layout manager is rebuilt only on a column change, e.g. isListType true gives 1;
            // the adapter is reattached to the new manager.
            if (newSpanCount != spanCount) {
                spanCount = newSpanCount
                layoutManager = if (spanCount > 1) GridLayoutManager(appContext, spanCount)
                else androidx.recyclerview.widget.LinearLayoutManager(appContext)
                rvPanel.layoutManager = layoutManager
                rvPanel.adapter = adapter
            }

            adapter.list.clear()
            if (deviceBeans.isNotEmpty()) {
                adapter.list = deviceBeans
            }
            // The adapter rebuilds its displayed data with "-1" before the full redraw.
            adapter.refreshList("-1")
            adapter.notifyDataSetChanged()
            refreshPending = false
        }

        val isOwner = Business.mHome?.owner == 1
        val hasPermission = isOwner || Business.mHome?.rightCode == 1
        // The add panel appears only for an owner or rightCode 1, in whole-home mode, with no
        // devices.
        if (hasPermission && deviceBeans.isEmpty() && room == null) {
            llAddDevice.visibility = View.VISIBLE
        } else {
            llAddDevice.visibility = View.GONE
        }
    }

    /**
     * Moves the item one slot at a time with adjacent swaps so each step is a single
     * notifyItemMoved; from 1 to 3 swaps (1,2) then (2,3).
     */
    override fun onMove(fromPosition: Int, toPosition: Int) {
        if (fromPosition < toPosition) {
            for (step in 0 until toPosition - fromPosition) {
                java.util.Collections.swap(adapter.dealList, fromPosition + step, fromPosition + step + 1)
                Logger.logError(TAG, "swap list:" + adapter.dealList)
                adapter.notifyItemMoved(fromPosition + step, fromPosition + step + 1)
                Logger.logError(TAG, "notifyItemMoved: srcPosition=${fromPosition + step}, targetPosition=${fromPosition + step + 1}")
            }
        } else {
            // Moving up, e.g. 3 to 1, swaps (3,2) then (2,1).
            for (step in 0 until fromPosition - toPosition) {
                java.util.Collections.swap(adapter.dealList, fromPosition - step, fromPosition - step - 1)
                Logger.logError(TAG, "swap list:" + adapter.dealList)
                adapter.notifyItemMoved(fromPosition - step, fromPosition - step - 1)
                Logger.logError(TAG, "notifyItemMoved: srcPosition=${fromPosition - step}, targetPosition=${fromPosition - step - 1}")
            }
        }
    }

    override fun onItemReleased(position: Int) {}

    override fun onDragStarted(viewHolder: RecyclerView.ViewHolder) {
        Logger.logError(TAG, "onHolderDrag")
        synchronized(this) {
            // Blocks handler redraws and refreshList reloads until onDragEnded.
            dragging = true
            val adapterPosition = viewHolder.absoluteAdapterPosition
            Logger.logError(TAG, "onHolderDrag position:$adapterPosition")
            if (adapterPosition >= 0 && adapterPosition < adapter.dealList.size) {
                val device = adapter.dealList[viewHolder.absoluteAdapterPosition]
            }
        }
    }

    override fun onDragEnded() {
        Logger.logError(TAG, "onHolderIdle")
        synchronized(this) {
            dragging = false
            // Whole-home order is stored under "_sub_device_sort_" with UID and hid; a room uses
            // "-room_device_sort_" plus its rid, so each room keeps its own order.
            val key = if (room == null) {
                Business.SHARE_TARGET + "_sub_device_sort_" + Business.UID + "_" + Business.mHome?.hid
            } else {
                Business.SHARE_TARGET + "-room_device_sort_" + Business.UID + "_" + Business.mHome?.hid + "_" + room?.rid
            }
            // Assigning this local delegated property writes the value to the preference under
            // key.
            var deviceSort by PreferenceDelegate(key, "")
            val list = ArrayList<String>()
            // Records deviceId strings in the current dealList order, e.g. ["12","7"].
            for (device in adapter.dealList) {
                list.add(device.deviceId.toString())
            }
            val json = Gson().toJson(list)
            Logger.logError(TAG, "json:$json")
            deviceSort = json
            // Applies a refresh that was skipped while the drag was running.
            if (refreshPending) refreshList()
        }
    }

    override fun onResume() {
        super.onResume()
        refreshList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        room = requireArguments().getParcelable("room")
        Logger.logError(TAG, "$this  onCreate  room id:${room?.rid}, name:${room?.roomName}")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the 5-second loop so it no longer posts to the handler once the fragment is
        // destroyed.
        if (refreshThread?.isAlive == true) {
            refreshThread?.interrupt()
            refreshThread = null
        }
    }

    // Asks the handler every 5 seconds to redraw the list
    private inner class RefreshThread : Thread() {
        /**
         * Checked by run before each sleep; set by interrupt or by an interrupted sleep.
         */
        private var stopRequested = false

        override fun interrupt() {
            super.interrupt()
            // The flag covers an interrupt that lands outside sleep, which would not throw.
            stopRequested = true
        }

        /**
         * Each pass sleeps 5000 ms, then sends message 1; an InterruptedException ends the loop.
         */
        override fun run() {
            while (!stopRequested) {
                try {
                    sleep(5000)
                    handler.sendEmptyMessage(1)
                } catch (e: InterruptedException) {
                    stopRequested = true
                }
            }
        }
    }

    companion object {

    }
}
