/*
 * Shows the ordered list of sensors linked to a weather-station sub-device, and lets users with
 * edit rights drag modules between linked slots and an unlinked pool and then save the result.
 * refreshModules builds the adapter list in three parts: the linked modules padded with empty
 * placeholders up to sensorCount, one marker entry, then the weather modules that are not yet
 * linked. Positions below sensorCount are therefore slots, and higher positions are the pool.
 * onMove records and highlights the drop target, and onDragIdle applies the move to the adapter's
 * list when the drag settles. hasUnsavedChanges and saveModules turn the shown slots into
 * parameters, and getData must run first because it sets mainDevice, subDevice and sensorCount.
 */
package com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3

import app.activity.ReactViewUtils
import app.ui.adapter.ViewUtilsKt
import app.ui.adapter.ModuleAdapter
import app.ui.adapter.UtilityHelper
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.LinkedSensor
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X.HCS666FRF_XSettingsFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import app.dialog.MiscUtils
import org.greenrobot.eventbus.Subscribe
import app.device.mvp.BacklightContract
import app.device.BacklightPresenter
import app.text.Logger
import text.StringKey
import app.text.TextManager
import ui.clickBinder
import java.util.Collections

class HIS019WRF_V3SensorListFragment() : BaseMvpFragment<BacklightPresenter>(),
    BacklightContract, ModuleAdapter.DragSortCallback.DragListener {
    private var mid = ""
    /**
     * Fixed sub-device address used by getData to look up subDevice; saveModules also skips list
     * items whose addr equals 1.
     */
    private var addr = 1
    private lateinit var selectedAdapter: ModuleAdapter
    private lateinit var moduleTouchHelper: ModuleAdapter.DragSortTouchHelper
    private lateinit var tvTitle: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var btnSort: ImageButton
    private lateinit var rvSensor: RecyclerView
    /**
     * Linked modules in slot order; refreshModules pads this list in place with empty entries, so
     * after a refresh it holds at least sensorCount items.
     */
    private var modules = ArrayList<ModuleBean>()
    /**
     * Weather modules of the gateway that are not in modules; they are shown after the marker
     * entry as the unlinked pool.
     */
    private var weatherModules = ArrayList<ModuleBean>()
    private var subDevice: SubDevice? = null
    /**
     * Number of slots; 9 unless getData reads a sensorNum from the gateway's function JSON.
     */
    private var sensorCount = 9
    private var canEdit = false
    /**
     * Source and target of the last onMove call; -1 means no pending move, and onDragIdle resets
     * both to -1 after it applies a move.
     */
    private var mSrcPosition = -1
    private var mTargetPosition = -1

    var mainDevice: MainDevice? = null

    /**
     * Reads the MID argument, derives edit rights from the current home, loads the device data and
     * splits the gateway's weather modules into linked and unlinked lists before the views exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        val mHome = Business.mHome
        // Edit rights need a current home whose owner or rightCode is 1; without a home the screen
        // is read-only.
        canEdit = mHome != null && (mHome.owner == 1 || mHome.rightCode == 1)
        getData()
        val backup2 = (subDevice?.getV2WeatherStationLinkedModules(true) ?: arrayListOf())
        modules = backup2
        // V13 station and gateway models read the V13 module list and every other model reads the
        // V2 list; the clone keeps the removals below off the shared list.
        weatherModules = if (mainDevice?.modelCode == ProductModel.V13_WEATHER_STATION.modelCode
            || mainDevice?.modelCode == ProductModel.V13_WEATHER_GATEWAY.modelCode
        ) {
            Business.getV13WeatherModules(mid).clone() as ArrayList<ModuleBean>
        } else {
            Business.getV2WeatherModules(mid).clone() as ArrayList<ModuleBean>
        }

        // The index only advances when nothing is removed, so runs of matches are not skipped,
        // e.g. pool addrs [3,5,7] with 5 linked become [3,7].
        var i = 0
        while (i < weatherModules.size) {
            if (modules.any { it.addr == weatherModules[i].addr }) {
                weatherModules.removeAt(i)
            } else {
                i++
            }
        }
    }

    /**
     * Reloads the device and rebuilds the list each time the screen returns, e.g. after the
     * HCS666FRF_X settings screen closes.
     */
    override fun onResume() {
        super.onResume()
        refreshModules()
    }

    /**
     * Handles only the back key, with the same save-or-discard prompt as the back button.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else {
                val dialog = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(TextManager, StringKey.SAVE_HINT, dialog)
                // Discard leaves without sending anything, and the edited order is dropped.
                dialog.setCancelListener(TextManager.text(StringKey.BUTTON_DISCARD_TEXT)) {
                    it.dismiss()
                    popBackStack()
                }
                dialog.setConfirmListener(TextManager.text(StringKey.BUTTON_SAVE_TEXT)) {
                    saveModules(this@HIS019WRF_V3SensorListFragment)
                }
                dialog.fitHintGravity(false).show()
            }
            // Returns true so the host does no default back handling of its own; returns false for
            // any other key so it passes on.
            return true
        }
        return false
    }

    override fun getLayoutId2() = R.layout.fragment_v2_module_list

    /**
     * Binds the views, attaches the drag helper and applies edit or read-only mode, then fills the
     * list.
     */
    override fun initView() {
        presenter = BacklightPresenter()
        presenter.view = this
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSort = requireView().findViewById(R.id.btnSort)
        rvSensor = requireView().findViewById(R.id.rvSensor)

        tvTitle.text = TextManager.text(StringKey.DEVICE_EXTERNAL_SENSOR)
        selectedAdapter = ModuleAdapter(appContext, modules, canEdit)
        selectedAdapter.editMode = true
        selectedAdapter.notifyDataSetChanged()
        rvSensor.layoutManager = LinearLayoutManager(appContext)
        rvSensor.adapter = selectedAdapter
        val callback = ModuleAdapter.DragSortCallback()
        callback.dragListener = this@HIS019WRF_V3SensorListFragment
        moduleTouchHelper = ModuleAdapter.DragSortTouchHelper(callback).also {
            // Long-press dragging is off, so a drag starts only when the adapter calls
            // onStartDrag, which hands the holder to startDrag.
            it.callback.dragEnabled = false
            it.attachToRecyclerView(rvSensor)
        }

        // Editors get the sort (save) button, adapter mode 2 and a full-size list, while others
        // get mode 1.
        if (canEdit) {
            btnSort.visibility = View.VISIBLE
            selectedAdapter.updateModules(modules, 2, sensorCount)
            val param = rvSensor.layoutParams
            param.height = ViewGroup.LayoutParams.MATCH_PARENT
            param.width = ViewGroup.LayoutParams.MATCH_PARENT
            rvSensor.layoutParams = param
        } else {
            btnSort.visibility = View.INVISIBLE
            selectedAdapter.updateModules(modules, 1, sensorCount)
        }
        refreshModules()
    }

    /**
     * Wires the back button, the adapter's item, drag and delete callbacks, and the save button.
     */
    override fun initData() {
        btnBack.clickBinder {
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else {
                val dialog = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(TextManager, StringKey.SAVE_HINT, dialog)
                dialog.setCancelListener(TextManager.text(StringKey.BUTTON_DISCARD_TEXT)) {
                    it.dismiss()
                    popBackStack()
                }
                dialog.setConfirmListener(TextManager.text(StringKey.BUTTON_SAVE_TEXT)) {
                    saveModules(this@HIS019WRF_V3SensorListFragment)
                }
                dialog.fitHintGravity(false).show()
            }
        }

        selectedAdapter.listener = object : ModuleAdapter.OnModuleClickListener {
            override fun onStartDrag(holder: ModuleAdapter.SensorViewHolder) {
                moduleTouchHelper.startDrag(holder)
            }

            override fun onItemClick(position: Int) {
                // The position may be stale after the list changed, so an out-of-range index is
                // caught and logged.
                try {
                    val item = selectedAdapter.modules[position]
                    // Only real HCS666FRF_X modules open a settings screen, and other taps are
                    // ignored.
                    if (item.pCode != ProductModel.HCS666FRF_X.pCode || item.isVirtual) {
                        return
                    }
                    val sub = Business.getSubDevice(mid, item.addr)
                    if (sub != null) {
                        val bundle = Bundle()
                        bundle.putString("MID", mid)
                        bundle.putInt("addr", item.addr)
                        bundle.putBoolean("from_weather_station", true)
                        startFragment(HCS666FRF_XSettingsFragment().apply {
                            arguments = bundle
                        })
                    } else {
                        // The sub-device no longer exists, so the list is rebuilt from current
                        // data.
                        refreshModules()
                    }
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }
            }

            // Unlinks a slot by moving its module into the pool and leaving an empty placeholder
            // in its place.
            override fun onDeleteClick(position: Int) {
                if (mainDevice?.enabled != 1) {
                    UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                    return
                }
                // Bounds are checked against the fragment's modules list while the edit below acts
                // on the adapter's list.
                if (modules.size <= position || position < 0) {
                    return
                }

                val item = ModuleBean(
                    "",
                    0, 0, 0, 0, "", 0, "333333", "", null
                )
                // With 9 slots and the marker at 9, deleting at 3 inserts an empty entry at 10,
                // then the swap leaves 3 empty and puts the module at 10, first in the pool.
                selectedAdapter.modules.add(sensorCount + 1, item)
                Collections.swap(
                    selectedAdapter.modules,
                    position, sensorCount + 1
                )
                selectedAdapter.notifyDataSetChanged()
            }
        }

        btnSort.clickBinder {
            saveModules(this)
        }
    }

    /**
     * EventBus handler. A message matching the "msg"/"multi" mode only reloads device data on
     * UPDATE_HOME_FRAGMENT, and any other message is checked for UPDATE_LINKED_LCD for this MID.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (ViewUtilsKt.matchesMode(msg, "msg", "multi")) {
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                getData()
            }
        } else if (msg.action == Action.UPDATE_LINKED_LCD) {
            val mid = msg.data1 as? String
            if (this.mid == mid) {
                // Unchecked cast; the new modules are appended after the existing slots and the
                // list is rebuilt.
                val list = msg.data2 as ArrayList<ModuleBean>

                modules.addAll(list)
                refreshModules()
            }
        }
    }

    /**
     * Reloads mainDevice, sensorCount and subDevice; if the gateway is gone, it finishes the
     * hosting activity and leaves subDevice as it was.
     */
    private fun getData() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        // Models without the default count read sensorNum from the function JSON; a missing value
        // or malformed JSON keeps the current sensorCount.
        if (!ProductModel.usesDefaultSensorCount(mainDevice!!.modelCode)) {
            if (mainDevice!!.function != null && mainDevice!!.function!!.isNotEmpty()) {
                try {
                    val property = Gson().fromJson<MainDevice.GatewayProperty>(
                        mainDevice!!.function,
                        object : TypeToken<MainDevice.GatewayProperty>() {

                        }.type
                    )

                    if (property?.sensorNum != null) {
                        sensorCount = property.sensorNum!!.toInt()
                    }

                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                }
            }
        }
        // The sub-device at addr 1 holds the stored linked-module list.
        subDevice = Business.getSubDevice(mid, addr)
    }

    /**
     * Compares the shown slots with the stored ones through getParamByModules, and always returns
     * false when the adapter's displayMode is 1.
     */
    private fun hasUnsavedChanges(): Boolean {
        if (selectedAdapter.displayMode == 1) {
            return false
        }
        // Cloned so the padding below does not touch the adapter's own list.
        val visibleModuleList = selectedAdapter.getVisibleModules()
            .clone() as ArrayList<ModuleBean>

        // Both sides are padded to sensorCount with the same empty entry, so a short stored list
        // equals a screen showing empty slots, e.g. 6 stored plus 3 empties matches 6 shown plus 3
        // empty slots.
        if (visibleModuleList.size < sensorCount) {
            var i = visibleModuleList.size

            while (i < sensorCount) {
                val empty = ModuleBean(
                    mid, 0, 0, 0, 0, "", 0, "333333", "", null
                )

                visibleModuleList.add(i, empty)
                i++
            }
        }
        val oldParam = ModuleBean.getParamByModules(visibleModuleList)
        // The stored order is reread from subDevice on every call, so the comparison follows the
        // latest getData.
        val backup = subDevice?.getV2WeatherStationLinkedModules(true)?: arrayListOf()

        if (backup.size < sensorCount) {
            var i = backup.size

            while (i < sensorCount) {
                val empty = ModuleBean(
                    mid, 0, 0, 0, 0, "", 0, "333333", "", null
                )

                backup.add(i, empty)
                i++

            }
        }
        val newParam = ModuleBean.getParamByModules(backup)
        return oldParam != newParam
    }

    /**
     * Reloads the data, pads modules to sensorCount, then hands the adapter slots, marker and pool
     * in that order.
     */
    private fun refreshModules() {
        getData()
        // With sensorCount 9 and 4 linked modules, 5 empty entries are appended and the marker
        // lands at index 9.
        if (modules.size < sensorCount) {
            var i = modules.size

            while (i < sensorCount) {
                val empty = ModuleBean(
                    mid, 0, 0, 0, 0, "", 0, "333333", "", null
                )
                modules.add(i, empty)
                i++
            }
        }
        val newModules = ArrayList<ModuleBean>()

        newModules.addAll(modules)
        // Marker entry set apart by -1 in the second constructor argument; sits between the slots
        // and the pool.
        val add = ModuleBean(
            "",
            -1, 0, 0, 0, "", 0, "333333", "", null
        )
        newModules.add(add)
        newModules.addAll(weatherModules)
        selectedAdapter.setModules(newModules)
    }

    /**
     * Contract callbacks that do no work on this screen.
     */
    override fun finishActivity() {

    }

    override fun refresh() {

    }

    override fun showName(err: String) {

    }

    override fun updateRecich(status: Int) {
    }

    override fun onParamsUpdated() {
    }

    /**
     * After a save, shows the saved hint and rebuilds the linked and pool lists the same way
     * onCreate does, then refreshes.
     */
    override fun onParamUpdated() {
        UtilityHelper.dispatchResult(TextManager, StringKey.MODULE_LIST_SAVED_HINT)
        val backup1 = subDevice?.getV2WeatherStationLinkedModules(true)?: arrayListOf()
        modules = backup1

        weatherModules = if (mainDevice?.modelCode == ProductModel.V13_WEATHER_STATION.modelCode
            || mainDevice?.modelCode == ProductModel.V13_WEATHER_GATEWAY.modelCode
        ) {
            Business.getV13WeatherModules(mid)
        } else {
            Business.getV2WeatherModules(mid)
        }.clone() as ArrayList<ModuleBean>

        var i = 0
        while (i < weatherModules.size) {
            if (modules.any { it.addr == weatherModules[i].addr }) {
                weatherModules.removeAt(i)
            } else {
                i++
            }
        }
        refreshModules()
    }

    /**
     * Applies the recorded move when the drag settles. The target decides the case: the marker
     * position, a slot, or the pool. A source of 0 or a target of 0 is limited to the four panel
     * models.
     */
    override fun onDragIdle() {
        if (mSrcPosition != -1 && mTargetPosition != -1) {
            // Dropping on the marker only acts when the pool is empty: with 9 slots and a size of
            // 10, moving from 2 adds an empty entry at 10, then swaps, so 2 becomes empty and the
            // module sits at 10.
            if (mTargetPosition == sensorCount) {
                if (selectedAdapter.modules.size == sensorCount + 1) {
                    val emptyModule = ModuleBean(
                        "",
                        0, 0, 0, 0, "", 0, "333333", "", null
                    )
                    selectedAdapter.modules.add(mTargetPosition + 1, emptyModule)
                    selectedAdapter.notifyItemInserted(mTargetPosition + 1)
                    Collections.swap(
                        selectedAdapter.modules,
                        mSrcPosition, mTargetPosition + 1
                    )
                    selectedAdapter.notifyItemMoved(mSrcPosition, mTargetPosition + 1)
                }
            } else if (mTargetPosition < sensorCount) {
                // Slot 0 accepts only modules whose panel is a display, console, monitor or screen
                // panel, and any other drop there is refused.
                if (mTargetPosition == 0) {
                    val item = selectedAdapter.modules[mSrcPosition]
                    if (item.panel?.modelCode != ProductModel.DISPLAY_PANEL.modelCode
                        && item.panel?.modelCode != ProductModel.CONSOLE_PANEL.modelCode
                        && item.panel?.modelCode != ProductModel.MONITOR_PANEL.modelCode
                        && item.panel?.modelCode != ProductModel.SCREEN_PANEL.modelCode
                    ) {
                        return
                    }
                }

                // A module may leave slot 0 only for a slot whose item has no panel or has one of
                // the four panels.
                if (mSrcPosition == 0) {
                    val item = selectedAdapter.modules[mTargetPosition]
                    if (item.panel != null
                        && item.panel?.modelCode != ProductModel.DISPLAY_PANEL.modelCode
                        && item.panel?.modelCode != ProductModel.MONITOR_PANEL.modelCode
                        && item.panel?.modelCode != ProductModel.CONSOLE_PANEL.modelCode
                        && item.panel?.modelCode != ProductModel.SCREEN_PANEL.modelCode
                    ) {
                        return
                    }
                }

                // From the pool into an empty slot (addr 0), the module takes the slot and its
                // pool entry is removed; into a filled slot the two swap.
                if (mSrcPosition > sensorCount) {
                    val item = selectedAdapter.modules[mTargetPosition]
                    if (item.addr == 0) {
                        // 移动到空sensor位置
                        selectedAdapter.modules[mTargetPosition] =
                            selectedAdapter.modules[mSrcPosition]
                        selectedAdapter.modules.removeAt(mSrcPosition)
                        selectedAdapter.notifyItemMoved(mSrcPosition, mTargetPosition)
                        selectedAdapter.notifyItemRemoved(mSrcPosition)
                    } else {
                        Collections.swap(
                            selectedAdapter.modules,
                            mSrcPosition, mTargetPosition
                        )
                        selectedAdapter.notifyItemMoved(mSrcPosition, mTargetPosition)
                    }
                } else {
                    Collections.swap(
                        selectedAdapter.modules,
                        mSrcPosition, mTargetPosition
                    )
                    selectedAdapter.notifyItemMoved(mSrcPosition, mTargetPosition)
                }
            } else if (mSrcPosition <= sensorCount) {
                // Moving a slot into the pool inserts an empty entry at the target, then swaps:
                // with 9 slots, 4 to 12 leaves 4 empty, puts the module at 12 and shifts the old
                // 12 to 13.
                val emptyModule = ModuleBean(
                    "",
                    0, 0, 0, 0, "", 0, "333333", "", null
                )
                selectedAdapter.modules.add(mTargetPosition, emptyModule)
                selectedAdapter.notifyItemInserted(mTargetPosition)
                Collections.swap(
                    selectedAdapter.modules,
                    mSrcPosition, mTargetPosition
                )
                selectedAdapter.notifyItemMoved(mSrcPosition, mTargetPosition)
            } else {
                // Both positions are in the pool, so they just swap.
                Collections.swap(
                    selectedAdapter.modules,
                    mSrcPosition, mTargetPosition
                )
                selectedAdapter.notifyItemMoved(mSrcPosition, mTargetPosition)
            }


            // Drop highlights set by onMove are cleared once the move is applied.
            for (item in selectedAdapter.modules) {
                item.isSelect = false
            }

            selectedAdapter.notifyDataSetChanged()
            mSrcPosition = -1;
            mTargetPosition = -1;
        }

    }

    /**
     * Only logs the position; the move is applied in onDragIdle.
     */
    override fun onDragCleared(position: Int) {
        Logger.logError(logTag, "position:$position")
    }

    /**
     * Called for each drag step and keeps only the latest pair. For slot targets it highlights the
     * target when onDragIdle would accept the drop and clears every other highlight.
     */
    override fun onMove(srcPosition: Int, targetPosition: Int) {
        mSrcPosition = srcPosition
        mTargetPosition = targetPosition
        if (targetPosition < sensorCount) {
            for (i in 0..selectedAdapter.modules.size - 1) {
                val item = selectedAdapter.modules[i]

                if (i != targetPosition) {
                    if (item.isSelect) {
                        item.isSelect = false
                        selectedAdapter.notifyItemChanged(i, item)
                    }
                }
                if (i == targetPosition) {
                    if (!item.isSelect) {
                        // A drop on slot 0 is highlighted only for one of the four panel models,
                        // the same test as onDragIdle.
                        if (targetPosition == 0) {
                            val temp = selectedAdapter.modules[mSrcPosition]

                            if ((temp.panel?.modelCode == ProductModel.DISPLAY_PANEL.modelCode)
                                || (temp.panel?.modelCode == ProductModel.CONSOLE_PANEL.modelCode)
                                || (temp.panel?.modelCode == ProductModel.MONITOR_PANEL.modelCode)
                                || (temp.panel?.modelCode == ProductModel.SCREEN_PANEL.modelCode)
                            ) {
                                item.isSelect = true
                                selectedAdapter.notifyItemChanged(i, item)
                            }
                        } else if (mSrcPosition == 0) {
                            // When dragging out of slot 0, the target is highlighted unless it
                            // holds a panel outside the four models.
                            val temp = selectedAdapter.modules[i]

                            if ((temp.panel) != null && ((temp.panel?.modelCode != ProductModel.DISPLAY_PANEL.modelCode)
                                        && (temp.panel?.modelCode != ProductModel.MONITOR_PANEL.modelCode)
                                        && (temp.panel?.modelCode != ProductModel.CONSOLE_PANEL.modelCode)
                                        && (temp.panel?.modelCode != ProductModel.SCREEN_PANEL.modelCode))
                            ) {
                                item.isSelect = false
                                selectedAdapter.notifyItemChanged(i, item)
                            } else {
                                item.isSelect = true
                                selectedAdapter.notifyItemChanged(i, item)
                            }
                        } else {
                            item.isSelect = true
                            selectedAdapter.notifyItemChanged(i, item)
                        }

                    }
                }
            }
        } else {
            // Pool targets get no highlight, and every other highlighted row is cleared.
            for (i in 0..selectedAdapter.modules.size - 1) {
                val item = selectedAdapter.modules[i]

                if (i != targetPosition) {
                    if (item.isSelect) {
                        item.isSelect = false
                        selectedAdapter.notifyItemChanged(i, item)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Static so the dialog and button lambdas can pass the fragment in. It needs edit rights,
         * an enabled gateway and real changes; when nothing changed it only shows the saved hint.
         */
        fun saveModules(fragment: HIS019WRF_V3SensorListFragment) {
            if (!fragment.canEdit) {
                return
            }
            if (fragment.mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                return
            }
            if (!fragment.hasUnsavedChanges()) {
                UtilityHelper.dispatchResult(TextManager, StringKey.MODULE_LIST_SAVED_HINT)
                return
            }
            val linkedSensors: ArrayList<LinkedSensor> = arrayListOf()
            val newModuleList = (fragment.selectedAdapter.getVisibleModules()
                .clone() as ArrayList<ModuleBean>)
            for (i in newModuleList.indices) {

                val item = newModuleList[i]

                // Items with addr 1 are left out of the sent list.
                if (item.addr == 1) {
                    continue
                }

                var acOut = LinkedSensor(item.addr, item.lcdIcon)

                // Virtual modules and empty slots (addr 0) are sent as virtual entries, so each
                // shown slot keeps its position in the list.
                if (item.isVirtual || acOut.addr == 0) {
                    acOut.isVirtual = true
                }

                linkedSensors.add(acOut)
            }

            // Without a sub-device nothing is sent and no hint is shown.
            val sub = fragment.subDevice ?: return

            // The new parameter is set on a copy, and the original sub is passed to the presenter
            // next to the copy's full param.
            val newParam = LinkedSensor.getParamByV2LinkedSensors(linkedSensors)
            val newSub = sub.copy()
            newSub.weatherSensorLinkedSensorsParam = newParam
            Logger.logError(fragment.logTag, "param:${newSub.param}")

            // Missing home id or iotId are sent as empty strings.
            fragment.presenter.updateSubDeviceParam(
                Business.mHome?.hid
                    ?: "", fragment.mainDevice?.iotId ?: "", newSub.param, sub
            )
        }
    }
}
