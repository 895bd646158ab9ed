/*
 * Lets the user arrange which sensor modules are linked to a weather-station sub-device by
 * dragging rows in a RecyclerView. The list holds sensorNum linked slots, padded with address-0
 * placeholders, then a separator row with address -1, then the modules that can still be linked.
 * onMove only highlights the row under the drag, and onDragIdle applies the drop once the drag
 * settles; both share srcPosition and targetPosition, where -1 means unset. Saving encodes the
 * visible slots into the sub-device's linked-sensor parameter and sends it through the presenter,
 * after which onParamUpdated reloads both lists. Leaving with unsaved changes first asks whether
 * to save or discard.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.ReactViewUtils
import app.device.BacklightPresenter
import app.device.mvp.BacklightContract
import app.dialog.MiscUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ModuleAdapter
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.matchesMode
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
import org.greenrobot.eventbus.Subscribe
import java.util.Collections
import app.ui.ClickBinder

/**
 * Acts as its own presenter view and as the drag listener of the touch helper it creates in
 * initView.
 */
class HWS019WRF_V2SensorListFragment : BaseMvpFragment<BacklightPresenter>(), BacklightContract, ModuleAdapter.DragSortCallback.DragListener {

    private lateinit var tvTitle: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var btnSort: ImageButton
    private lateinit var rvSensor: RecyclerView

    /**
     * Holds the combined list that refreshModuleList builds, so the index rules below assume
     * linked slots at 0 until sensorNum, the separator at sensorNum, and available modules after
     * it.
     */
    private lateinit var selectedAdapter: ModuleAdapter
    private lateinit var moduleTouchHelper: ModuleAdapter.DragSortTouchHelper

    private var mainDevice: MainDevice? = null
    /**
     * Key for every Business lookup, read from the "MID" argument in onCreate; it is empty before
     * that.
     */
    private var mid: String = ""
    private var subDevice: SubDevice? = null
    /**
     * Address of the sub-device whose linked sensors are edited; saveSensorList also leaves out
     * any module with this address value, 1.
     */
    private var subAddr: Int = 1
    /**
     * Linked modules from the sub-device; refreshModuleList pads this list in place up to
     * sensorNum.
     */
    private var linkedModules = ArrayList<ModuleBean>()
    /**
     * Modules of the gateway that are not linked yet; onCreate and onParamUpdated drop every entry
     * whose addr matches a linked one.
     */
    private var availableModules = ArrayList<ModuleBean>()
    /**
     * True when the current home has owner == 1 or rightCode == 1; without it the sort button is
     * hidden and saving does nothing.
     */
    private var hasEditPermission: Boolean = false

    /**
     * Number of linked slots; 9 unless getData reads another value from the gateway's function
     * JSON.
     */
    private var sensorNum = 9
    /**
     * Set by onMove and reset to -1 by onDragIdle after a drop is applied, so -1 here means no
     * drop is pending.
     */
    private var srcPosition: Int = -1
    private var targetPosition: Int = -1

    override fun getLayoutId2(): Int = R.layout.fragment_v2_module_list

    override fun finishActivity() {}

    override fun initData() {
        // The back button and the hardware back key in onKeyDown share the same flow: leave at
        // once when nothing changed, otherwise offer discard or save.
        ClickBinder.bind(btnBack) {
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else {
                val dialogBuilder = HintDialog.DialogBuilder(getAppContext())
                MiscUtils.showHintDialog(TextManager, StringKey.SAVE_HINT, dialogBuilder)
                dialogBuilder.setCancelListener(
                    TextManager.getText(StringKey.BUTTON_DISCARD_TEXT),
                    { dialog: HintDialog ->
                        dialog.dismiss()
                        popBackStack()
                    }
                )
                // Save keeps the page open; the user has to press back again after the save is
                // confirmed.
                dialogBuilder.setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_SAVE_TEXT),
                    { saveSensorList(this) }
                )
                dialogBuilder.fitHintGravity(false).show()
            }
        }

        selectedAdapter.listener = object : ModuleAdapter.OnModuleClickListener {
            override fun onStartDrag(holder: ModuleAdapter.SensorViewHolder) {
                // Drags start only through this call, because initView turns off dragEnabled on
                // the callback.
                moduleTouchHelper.startDrag(holder)
            }

            override fun onItemClick(position: Int) {
                try {
                    val list = selectedAdapter.modules

                    val bean = list[position]
                    // Only a non-virtual HCS666FRF_X opens its settings, and if its sub-device is
                    // no longer found the list is rebuilt instead. A position outside
                    // the adapter's list is caught and only logged.
                    if (bean.pCode == ProductModel.HCS666FRF_X.pCode && !bean.isVirtual) {
                        val sub = Business.getSubDevice(mid, bean.addr)
                        if (sub != null) {
                            val args = Bundle()
                            args.putString("MID", mid)
                            args.putInt("addr", bean.addr)
                            args.putBoolean("from_weather_station", true)

                            val fragment = HCS666FRF_XSettingsFragment()
                            fragment.setArguments(args)
                            startFragment(fragment)
                            return
                        }
                        refreshModuleList()
                    }
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }

            }

            // Removing a linked module turns its slot into a placeholder and moves the module into
            // the available area.
            override fun onDeleteClick(position: Int) {
                val enabled = mainDevice?.enabled
                if (enabled != 1) {
                    UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                    return
                }

                // Only indexes inside the linked part can be removed; anything else is ignored.
                if (linkedModules.size <= position || position < 0) return

                // With sensorNum 9 and position 3, a placeholder is inserted at 10, just after the
                // separator at 9, and swapping 3 with 10 leaves the placeholder in slot 3 and the
                // removed module first in the available area.
                val virtual = ModuleBean(addr = 0)
                selectedAdapter.modules.add(sensorNum + 1, virtual)
                Collections.swap(selectedAdapter.modules, position, sensorNum + 1)
                selectedAdapter.notifyDataSetChanged()
            }
        }

        ClickBinder.bind(btnSort) {
            saveSensorList(this)
        }
    }

    /**
     * Called from the sort button and from the save choice of the unsaved-changes dialog; each
     * check returns before anything is sent.
     */
    fun saveSensorList(frag: HWS019WRF_V2SensorListFragment) {
        if (!frag.hasEditPermission) return
        val enabled = frag.mainDevice?.enabled
        if (enabled != 1) {
            UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
            return
        }
        // Nothing changed, so the same saved hint is shown that a successful save shows.
        if (!frag.hasUnsavedChanges()) {
            UtilityHelper.dispatchResult(TextManager, StringKey.MODULE_LIST_SAVED_HINT)
            return
        }

        val list = ArrayList<LinkedSensor>()
        // Iterates over a copy of the visible list, so the adapter's list is not touched while the
        // sensors are built.
        val src = (frag.selectedAdapter.getVisibleModules().clone() as ArrayList<ModuleBean>)
        val count = src.size
        for (i in 0 until count) {
            val bean = src.get(i) as ModuleBean
            if (bean.addr != 1) {
                val ls = LinkedSensor(bean.addr, bean.lcdIcon)
                // Placeholders, whose addr is 0, go out as virtual entries, so empty slots keep
                // their position in the encoded parameter.
                if (bean.isVirtual || ls.addr == 0) {
                    ls.isVirtual = true
                }
                list.add(ls)
            }
        }

        val device2 = frag.subDevice
        // With no sub-device loaded the save stops here without a message.
        if (device2 == null) {
            return
        }

        val param2 = LinkedSensor.getParamByV2LinkedSensors(list)
        val copy = device2.copy()
        // The new parameter is set on the result of device2.copy() rather than on device2, and
        // that copy's param is what is sent.
        copy.weatherSensorLinkedSensorsParam = (param2)

        val logger = Logger.instance
        val tag = frag.TAG
        val sb = StringBuilder()
        sb.append("param:")
        sb.append(copy.param)
        val msg = sb.toString()
        // The outgoing param is logged at error level.
        Logger.logError(tag, msg)

        val p = frag.presenter
        val home = Business.mHome
        // A missing home or gateway is sent as an empty hid or iotId rather than stopping the
        // save.
        val hid: String = home?.hid ?: ""

        val gateway = frag.mainDevice
        val iotId: String = gateway?.iotId ?: ""

        p.updateSubDeviceParam(hid, iotId, copy.param, device2)
    }

    /**
     * Compares the encoded visible slots with the encoded slots stored on the sub-device; both
     * sides are padded with the same placeholder so the lengths match.
     */
    private fun hasUnsavedChanges(): Boolean {
        val mode = selectedAdapter.displayMode
        // Display mode 1 never counts as changed; initView passes mode 1 to updateModules when the
        // user lacks edit permission.
        if (mode == 1) {
            return false
        }


        val vector_visibleModules = selectedAdapter.getVisibleModules().clone() as ArrayList<ModuleBean>
        // For example, with 7 visible modules and sensorNum 9, placeholders are added at indexes 7
        // and 8 before encoding.
        if (vector_visibleModules.size < sensorNum) {
            var sz = vector_visibleModules.size
            var i = sz
            while (i < sensorNum) {
                val space = ModuleBean(mid, 0, 0, 0, 0, "", 0, "333333", "", null)
                vector_visibleModules.add(i, space)
                ++i
            }
        }
        val selectData = ModuleBean.getParamByModules(vector_visibleModules)

        val sub = subDevice?.getV2WeatherStationLinkedModules(true) ?: ArrayList<ModuleBean>()
        if (sub.size < sensorNum) {
            var sz = sub.size
            var i = sz
            while (i < sensorNum) {
                val space = ModuleBean(mid, 0, 0, 0, 0, "", 0, "333333", "", null)
                sub.add(i, space)
                ++i
            }
        }


        return selectData != ModuleBean.getParamByModules(sub)
    }

    /**
     * Relies on hasEditPermission and linkedModules, which onCreate sets; it creates the
     * presenter, wires the adapter and touch helper, then fills the list.
     */
    override fun initView() {
        presenter = BacklightPresenter()
        presenter.view = this

        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSort = requireView().findViewById(R.id.btnSort)
        rvSensor = requireView().findViewById(R.id.rvSensor)


        tvTitle.text = TextManager.getText(StringKey.DEVICE_EXTERNAL_SENSOR)

        selectedAdapter = ModuleAdapter(getAppContext(), linkedModules, hasEditPermission)
        selectedAdapter.editMode = true
        selectedAdapter.notifyDataSetChanged()

        rvSensor.layoutManager = LinearLayoutManager(getAppContext())
        rvSensor.adapter = selectedAdapter

        val itemTouchHelperCallback = ModuleAdapter.DragSortCallback()
        itemTouchHelperCallback.dragListener = this

        moduleTouchHelper = ModuleAdapter.DragSortTouchHelper(itemTouchHelperCallback)
        // Turns off the callback's own drag start, so dragging begins only from onStartDrag in the
        // item listener.
        moduleTouchHelper.callback.dragEnabled = false
        moduleTouchHelper.attachToRecyclerView(rvSensor)

        if (hasEditPermission) {
            btnSort.visibility = View.VISIBLE

            // Edit mode passes mode 2 and lets the list fill its parent; read-only passes mode 1.
            selectedAdapter.updateModules(linkedModules, 2, sensorNum)

            rvSensor.layoutParams = rvSensor.layoutParams.apply {
                height = ViewGroup.LayoutParams.MATCH_PARENT
                width = ViewGroup.LayoutParams.MATCH_PARENT
            }
        } else {
            btnSort.visibility = View.INVISIBLE

            selectedAdapter.updateModules(linkedModules, 1, sensorNum)
        }

        // Builds the padded, separated list right after setup.
        refreshModuleList()
    }

    /**
     * EventBus handler; a home update only reloads device data, while a linked-LCD update for this
     * gateway appends the sent modules and rebuilds the list.
     */
    @Subscribe
    fun dealMsg(event: EventMsg) {
        if (matchesMode(event, "msg", "multi")) {
            if (event.action === Action.UPDATE_HOME_FRAGMENT) {
                getData()
            }
        } else if (event.action === Action.UPDATE_LINKED_LCD) {
            val data1 = event.data1
            val mid = data1 as? String
            // Events for other gateways are ignored; mid here is the event's value and this.mid is
            // the fragment's.
            if (this.mid == mid) {
                @Suppress("UNCHECKED_CAST")
                val data2 = event.data2 as ArrayList<ModuleBean>
                linkedModules.addAll(data2)
                refreshModuleList()
            }
        }
    }

    override fun showName(errMsg: String) {
    }

    override fun updateRecich(index: Int) {
    }

    override fun onParamsUpdated() {
    }

    /**
     * getData has to run before linkedModules and availableModules are read, because both come
     * from the devices it loads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mid = requireArguments().getString("MID", "")

        val home = Business.mHome
        hasEditPermission = home != null && (home.owner == 1 || home.rightCode == 1)

        getData()

        linkedModules = subDevice?.getV2WeatherStationLinkedModules(true) ?: ArrayList()

        val mainDeviceModelCode = mainDevice?.modelCode
        // The two V13 weather gateway models take their candidate modules from
        // getV13WeatherModules; every other model uses getV2WeatherModules.
        availableModules = if (mainDeviceModelCode == ProductModel.V13_WEATHER_GATEWAY.modelCode || mainDeviceModelCode== ProductModel.V13_WEATHER_GATEWAY_PRO.modelCode
        ) Business.getV13WeatherModules(mid)
        else Business.getV2WeatherModules(mid)
        // The filtering below removes entries, so it works on a clone of the list that Business
        // returns; clone on ArrayList is shallow, so the module objects are still shared.
        availableModules= availableModules.clone() as ArrayList<ModuleBean>

        // drop modules that are already linked
        var index = 0
        // The index moves on only when nothing was removed, because removeAt shifts the next entry
        // into the current index.
        while (index < availableModules.size) {
            var exists = false

            for (bean in linkedModules) {
                if (bean.addr == availableModules[index].addr) {
                    exists = true
                    break
                }
            }

            if (exists) {
                availableModules.removeAt(index)
            } else {
                ++index
            }
        }
    }

    /**
     * Reloads the gateway, its slot count and the sub-device from Business; a missing gateway
     * finishes the host activity and returns without touching sensorNum or subDevice.
     */
    private fun getData() {
        mainDevice = Business.getMainDevice(mid)

        if (mainDevice == null) {
            val activity = ReactViewUtils.getHomGarActivity(this)
            if (activity != null) {
                activity.finish()
            }
            return
        }

        var modelSetting = mainDevice?.modelCode ?: 0

        // Models without a fixed count read sensorNum from the gateway's function JSON; empty
        // JSON, bad JSON or a missing value keeps the current count.
        if (!ProductModel.hasFixedSensorNum(modelSetting)) {
            val modelSetting = mainDevice!!.function
            if (modelSetting != null && !modelSetting.isEmpty()) {
                try {
                    val type = object : TypeToken<MainDevice.GatewayProperty>() {}.getType()
                    val gatewayProperty = Gson().fromJson<MainDevice.GatewayProperty>(modelSetting, type)
                    val sensorNum = gatewayProperty?.sensorNum
                    if (sensorNum != null) {
                        this.sensorNum = sensorNum.toInt()
                    }
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                }
            }
        }

        subDevice = Business.getSubDevice(mid, subAddr)
    }

    /**
     * Runs during the drag and only changes highlights: every row except the target loses
     * isSelect, and the target gains it only if the drop would be accepted by onDragIdle.
     */
    override fun onMove(srcPos: Int, targetPos: Int) {
        srcPosition = srcPos
        targetPosition = targetPos
        if (targetPos < sensorNum) {
            val modules = selectedAdapter.modules
            val lastIndex = modules.size - 1
            if (lastIndex >= 0) {
                var i = 0
                while (true) {
                    val module: ModuleBean = modules[i]

                    if (i != targetPos && module.isSelect) {
                        module.isSelect = false
                        selectedAdapter.notifyItemChanged(i, module)
                    }

                    if (i == targetPos && !module.isSelect) {
                        // Slot 0 accepts only a module whose panel model is one of the four
                        // outdoor panel models.
                        if (i == 0) {
                            val srcModule = selectedAdapter.modules[srcPosition]
                            val modelCode = srcModule.panel?.modelCode

                            if (modelCode == ProductModel.OUTDOOR_PANEL.modelCode || modelCode == ProductModel.OUTDOOR_PANEL_PLUS.modelCode || modelCode == ProductModel.OUTDOOR_PANEL_LITE.modelCode || modelCode == ProductModel.OUTDOOR_PANEL_PRO.modelCode
                            ) {
                                module.isSelect = true
                                selectedAdapter.notifyItemChanged(i, module)
                            }
                        } else {
                            // Moving the module in slot 0 elsewhere is allowed only onto a row
                            // with no panel or with an outdoor panel, so slot 0 keeps an outdoor
                            // panel or a panel-less module.
                            if (srcPosition != 0) {
                                module.isSelect = true
                                selectedAdapter.notifyItemChanged(i, module)
                            } else {
                                val targetModule = selectedAdapter.modules[i]
                                if (targetModule.panel == null) {
                                    module.isSelect = true
                                    selectedAdapter.notifyItemChanged(i, module)
                                } else {
                                    val modelCode = targetModule.panel?.modelCode

                                    if (modelCode == ProductModel.OUTDOOR_PANEL.modelCode || modelCode == ProductModel.OUTDOOR_PANEL_PLUS.modelCode || modelCode == ProductModel.OUTDOOR_PANEL_LITE.modelCode || modelCode == ProductModel.OUTDOOR_PANEL_PRO.modelCode
                                    ) {
                                        module.isSelect = true
                                        selectedAdapter.notifyItemChanged(i, module)
                                    } else {
                                        module.isSelect = false
                                        selectedAdapter.notifyItemChanged(i, module)
                                    }
                                }
                            }
                        }
                    }

                    // The loop ends on the last index; an empty list skips it entirely.
                    if (i == lastIndex) {
                        return
                    }

                    ++i
                }
            }
        } else {
            // Targets at or past the separator get no highlight; only earlier highlights are
            // cleared.
            val modules = selectedAdapter.modules
            val lastIndex = modules.size - 1
            if (lastIndex >= 0) {
                var i = 0
                while (true) {
                    val module: ModuleBean = modules.get(i)

                    if (i != targetPos && module.isSelect) {
                        module.isSelect = false
                        selectedAdapter.notifyItemChanged(i, module)
                    }

                    if (i == lastIndex) {
                        return
                    }

                    ++i
                }
            }
        }
    }

    /**
     * Only logs the position; the drop itself is applied in onDragIdle.
     */
    override fun onDragCleared(position: Int) {
        val logger = Logger.instance
        val tag = this.TAG
        val sb = StringBuilder()
        sb.append("position:")
        sb.append(position)
        val msg = sb.toString()
        Logger.logError(tag, msg)
    }

    /**
     * Applies the drop recorded by onMove, using the same outdoor-panel rules for slot 0, then
     * clears every highlight and resets both positions.
     */
    override fun onDragIdle() {
        if (srcPosition == -1 || targetPosition == -1) return

        // A drop onto the separator index is handled by the last branch; every other target is
        // either a linked slot or the available area.
        if (targetPosition != sensorNum) {
            if (targetPosition < sensorNum) {
                if (targetPosition == 0) {
                    val srcModule = selectedAdapter.modules[srcPosition]
                    val modelCode = srcModule.panel?.modelCode
                    val isOutdoor = modelCode == ProductModel.OUTDOOR_PANEL.modelCode ||
                            modelCode == ProductModel.OUTDOOR_PANEL_PLUS.modelCode ||
                            modelCode == ProductModel.OUTDOOR_PANEL_LITE.modelCode ||
                            modelCode == ProductModel.OUTDOOR_PANEL_PRO.modelCode

                    // A non-outdoor module dropped on slot 0 is rejected and the list stays as it
                    // is.
                    if (!isOutdoor) return
                }

                if (srcPosition == 0) {
                    val targetModule = selectedAdapter.modules[targetPosition]
                    if (targetModule.panel != null) {
                        val modelCode = targetModule.panel?.modelCode
                        val isOutdoor = modelCode == ProductModel.OUTDOOR_PANEL.modelCode ||
                                modelCode == ProductModel.OUTDOOR_PANEL_PLUS.modelCode ||
                                modelCode == ProductModel.OUTDOOR_PANEL_LITE.modelCode ||
                                modelCode == ProductModel.OUTDOOR_PANEL_PRO.modelCode
                        if (!isOutdoor) return
                    }
                }

                // Source past the separator means the module comes from the available area.
                if (srcPosition > sensorNum) {
                    val targetModule = selectedAdapter.modules[targetPosition]
                    // Dropping on a placeholder replaces it and removes the module from the
                    // available area, so the list shrinks by one; for example with sensorNum 9,
                    // source 12 and target 4, slot 4 takes the module and index 12 is removed.
                    if (targetModule.addr == 0) {
                        val modules = selectedAdapter.modules
                        modules[targetPosition] = modules[srcPosition]
                        selectedAdapter.modules.removeAt(srcPosition)
                        selectedAdapter.notifyItemMoved(srcPosition, targetPosition)
                        selectedAdapter.notifyItemRemoved(srcPosition)
                    } else {
                        Collections.swap(selectedAdapter.modules, srcPosition, targetPosition)
                        selectedAdapter.notifyItemMoved(srcPosition, targetPosition)
                    }
                } else {
                    Collections.swap(selectedAdapter.modules, srcPosition, targetPosition)
                    selectedAdapter.notifyItemMoved(srcPosition, targetPosition)
                }

            } else {
                // Within the available area the two rows just swap places.
                if (srcPosition > sensorNum) {
                    Collections.swap(selectedAdapter.modules, srcPosition, targetPosition)
                    selectedAdapter.notifyItemMoved(srcPosition, targetPosition)
                } else {
                    // A linked module dropped into the available area leaves a placeholder behind:
                    // with source 2 and target 11, the placeholder inserted at 11 is swapped into
                    // slot 2 and the module lands at 11, so the list grows by one.
                    val newVirtualModule = ModuleBean(addr = 0)
                    selectedAdapter.modules.add(targetPosition, newVirtualModule)
                    selectedAdapter.notifyItemInserted(targetPosition)

                    Collections.swap(selectedAdapter.modules, srcPosition, targetPosition)
                    selectedAdapter.notifyItemMoved(srcPosition, targetPosition)
                }
            }
        } else if (selectedAdapter.modules.size == sensorNum + 1) {
            // Runs only when the list ends at the separator, that is when no available modules
            // exist; the source is swapped with a new placeholder after the separator, which moves
            // it into the now empty available area.
            val virtualModule = ModuleBean(addr = 0)
            selectedAdapter.modules.add(targetPosition + 1, virtualModule)
            selectedAdapter.notifyItemInserted(targetPosition + 1)
            Collections.swap(selectedAdapter.modules, srcPosition, targetPosition + 1)
            selectedAdapter.notifyItemMoved(srcPosition, targetPosition + 1)
        }

        // Drops clear highlights here, which onMove alone would leave set.
        for (module in selectedAdapter.modules) {
            module.isSelect = false
        }
        selectedAdapter.notifyDataSetChanged()

        srcPosition = -1
        targetPosition = -1
    }

    /**
     * Reloads device data, pads the linkedModules field in place up to sensorNum, and hands the
     * adapter linked slots, a separator and the available modules in that order.
     */
    private fun refreshModuleList() {
        getData()

        // Padding changes the field itself, so later calls find it full and add nothing more.
        if (linkedModules.size < sensorNum) {
            var i = linkedModules.size
            while (i < sensorNum) {
                val module = ModuleBean(mid, 0, 0, 0, 0, "", 0, "333333", "", null)
                linkedModules.add(i, module)
                ++i
            }
        }

        val combinedList = ArrayList<ModuleBean>()
        combinedList.addAll(linkedModules)

        // separator between linked and available modules
        combinedList.add(ModuleBean(addr = -1))
        combinedList.addAll(availableModules)

        // A new combined list is passed each time, so drag changes in the adapter are replaced by
        // the current field contents.
        selectedAdapter.setModules(combinedList)
    }

    /**
     * Rebuilds the list on each return to the page, for example after coming back from the
     * HCS666FRF_X settings screen.
     */
    override fun onResume() {
        super.onResume()
        refreshModuleList()
    }

    /**
     * Handles only the back key, with the same discard or save dialog as the back button; true
     * marks the key as consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else {
                val dialogBuilder = HintDialog.DialogBuilder(getAppContext())
                MiscUtils.showHintDialog(TextManager, StringKey.SAVE_HINT, dialogBuilder)
                dialogBuilder.setCancelListener(
                    TextManager.getText(StringKey.BUTTON_DISCARD_TEXT),
                    { dialog: HintDialog ->
                        dialog.dismiss()
                        popBackStack()
                    })
                dialogBuilder.setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_SAVE_TEXT),
                    { saveSensorList(this) }
                )
                dialogBuilder.fitHintGravity(false).show()
            }
            return true
        }
        return false
    }

    /**
     * Shows the saved hint, rebuilds linkedModules and availableModules the same way onCreate
     * does, then refreshes the list.
     */
    override fun onParamUpdated() {
        UtilityHelper.dispatchResult(TextManager, StringKey.MODULE_LIST_SAVED_HINT)

        // Reads the subDevice object loaded before this call; refreshModuleList below calls
        // getData, which loads it again.
        linkedModules = subDevice?.getV2WeatherStationLinkedModules(true) ?: ArrayList()


        val mainDeviceModelCode = mainDevice?.modelCode

        // Same model choice as onCreate: the two V13 gateway models use getV13WeatherModules, the
        // rest getV2WeatherModules.
        availableModules = if (mainDeviceModelCode == ProductModel.V13_WEATHER_GATEWAY.modelCode || mainDeviceModelCode== ProductModel.V13_WEATHER_GATEWAY_PRO.modelCode)
            Business.getV13WeatherModules(mid)
        else
            Business.getV2WeatherModules(mid)
        // Cloned for the same reason as in onCreate: the removal loop below must not change the
        // list Business returned.
        availableModules= availableModules.clone() as ArrayList<ModuleBean>
        var index = 0
        while (index < availableModules.size) {
            var alreadyExists = false

            var i = 0
            while (i < linkedModules.size) {
                if (linkedModules[i].addr == availableModules[index].addr) {
                    alreadyExists = true
                    break
                } else {
                    ++i
                }
            }

            if (alreadyExists) {
                availableModules.removeAt(index)
            } else {
                ++index
            }
        }

        // Padding and the separator are added here, after the filtering, so they never reach
        // availableModules.
        refreshModuleList()
    }

    override fun refresh() {
    }
}
