/*
 * Shows and edits the sensor modules linked to the sub-device at address 1 of the gateway
 * identified by mid. onCreate loads the gateway, the sub-device and two module lists.
 * refreshModuleList lays them out in one adapter list: maxSensorNum slots (empty slots have addr
 * 0), a separator with addr -1, then the modules not yet linked. While a drag is in progress,
 * onMove records the positions and highlights the target, and onMoveFinished applies the move to
 * the adapter list. The sort button encodes the slots and sends them through SettingsPresenter;
 * the reloadModules callback shows the saved hint and rebuilds both lists.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.adapter.ModuleAdapter
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.LinkedSensor
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import common.ToastHolder
import common.findActivity
import app.device.mvp.SettingsView
import product.ProductCodes
import listener.setOnSingleClickListener
import app.dialog.MiscUtils
import app.ui.adapter.ViewUtilsKt
import org.greenrobot.eventbus.Subscribe
import app.device.SettingsPresenter
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.util.Collections

/**
 * Implements OnMoveListener so that the drag callback built in initViews reports onMove and
 * onMoveFinished to this fragment.
 */
class HWS019WRF_V2SensorListFragment : BaseMvpFragment<SettingsPresenter>(), SettingsView,
    ModuleAdapter.Callback.OnMoveListener {
    private lateinit var tvTitle: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var btnSort: ImageButton
    private lateinit var rvSensor: RecyclerView
    /**
     * A single adapter holds the whole list of slots, separator and available modules; every index
     * used in the drag and remove handlers refers to its modules list.
     */
    private lateinit var selectedAdapter: ModuleAdapter
    private lateinit var moduleTouchHelper: ModuleAdapter.TouchHelper

    override fun getLayoutId(): Int {
        return R.layout.fragment_v2_module_list
    }

    /**
     * Both devices are re-read by every getData call, so they follow the latest state in Business
     * rather than the state at creation.
     */
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    /**
     * True when the home is owned (owner 1) or rightCode is 1. It picks adapter mode 2 or 1 and
     * gates saving from the sort button.
     */
    private var hasRight = false
    /**
     * Defaults to 9. For models without a fixed sensor count, getData replaces it with the gateway
     * property's sensorNum. Slots use indices 0 to maxSensorNum-1.
     */
    private var maxSensorNum = 9
    /**
     * A value of -1 means no drag position is recorded. onMove sets both positions, and a
     * completed onMoveFinished resets both to -1.
     */
    private var srcPosition = -1
    private var targetPosition = -1
    private var mid = ""
    /**
     * The sub-device whose linked-sensor param is read and written. Modules at this same address
     * are left out when the param is built.
     */
    private val subAddr = 1
    /**
     * Linked modules from the sub-device. refreshModuleList pads this list in place with addr-0
     * entries up to maxSensorNum.
     */
    private var selectedModules = ArrayList<ModuleBean>()
    /**
     * Station modules not already linked. The list is a clone, so removing entries here leaves the
     * list that Business returned unchanged.
     */
    private var availableModules = ArrayList<ModuleBean>()

    override fun initViews() {
        mPresenter = SettingsPresenter()
        getPresenter().mView = this

        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSort = requireView().findViewById(R.id.btnSort)
        rvSensor = requireView().findViewById(R.id.rvSensor)

        tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_EXTERNAL_SENSOR)

        // The adapter starts with selectedModules, but refreshModuleList later replaces its
        // modules with a new combined list.
        selectedAdapter = ModuleAdapter(getBaseFragmentActivity(), selectedModules, hasRight)
        selectedAdapter.sensorMode = true
        selectedAdapter.notifyDataSetChanged()
        rvSensor.layoutManager = LinearLayoutManager(getBaseFragmentActivity())
        rvSensor.adapter = selectedAdapter
        // The callback's moveListener is this fragment. Long-press drag is turned off, so a drag
        // starts only when the adapter calls onStartDrag.
        moduleTouchHelper =
            ModuleAdapter.TouchHelper(ModuleAdapter.Callback().also { it.moveListener = this })
        moduleTouchHelper.callback.longPressDragEnabled = false
        moduleTouchHelper.attachToRecyclerView(rvSensor)
        // requireView succeeds only after onCreate, so hasRight and maxSensorNum are already
        // loaded here. Mode 2 is passed with rights and mode 1 without; hasUnsavedChanges treats
        // mode 1 as having nothing to save.
        if (hasRight) {
            btnSort.visibility = View.VISIBLE
            selectedAdapter.setData(selectedModules, 2, maxSensorNum)
            val params = rvSensor.layoutParams
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            rvSensor.layoutParams = params
        } else {
            btnSort.visibility = View.INVISIBLE
            selectedAdapter.setData(selectedModules, 1, maxSensorNum)
        }
        refreshModuleList()
    }

    override fun setupListeners() {
        // When the slots differ from the saved param, a discard dialog is shown first, and leaving
        // happens only after the user confirms.
        btnBack.setOnSingleClickListener {
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(getBaseFragmentActivity())
                MiscUtils.showHintDialog(
                    TextManager.TextLookup,
                    StringKey.DISCARD_HINT,
                    builder
                )
                builder.setPositiveButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.create().show()
            }
        }
        // Positions come from the adapter's combined list, so clicks, drags and removes can hit
        // slots, the separator or available modules.
        selectedAdapter.listener = object : ModuleAdapter.ItemListener {
            override fun onItemClick(position: Int) {
                try {
                    val item = selectedAdapter.modules[position]
                    // Only non-virtual HCS666FRF_X modules react to a click. All other modules are
                    // ignored.
                    if (item.pCode == ProductCodes.HCS666FRF_X.pCode && !item.isVirtual) {
                        val subDevice =
                            Business.getSubDevice(mid, item.addr)
                        if (subDevice != null) {
                            val bundle = Bundle()
                            bundle.putString("MID", mid)
                            bundle.putInt("addr", item.addr)
                            bundle.putBoolean("from_weather_station", true)
                            val fragment = HCS666FRF_XSettingsFragment()
                            fragment.arguments = bundle
                            startFragment(fragment)
                        } else {
                            refreshModuleList()
                        }
                    }
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }
            }

            override fun onStartDrag(holder: ModuleAdapter.Holder) {
                moduleTouchHelper.startDrag(holder)
            }

            override fun onItemRemove(position: Int) {
                // Removing a module is refused while the gateway's enabled flag is not 1. A null
                // mainDevice counts as not enabled.
                if (mainDevice?.enabled != 1) {
                    val message = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    // The toast appears only while some activity is counted and the text is
                    // non-empty. The previous toast in ToastHolder is cancelled so toasts do not
                    // pile up.
                    if (HomgarApp.getAppState().activityCount > 0 && message.length > 0) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(
                            HomgarApp.getContext(),
                            message,
                            Toast.LENGTH_SHORT
                        )
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return
                }
                // An empty entry is inserted just after the separator and then swapped with the
                // removed slot. For example, with maxSensorNum 9, removing slot 3 inserts at index
                // 10; after the swap, slot 3 is empty and the module becomes the first available
                // entry.
                if (selectedModules.size > position && position >= 0) {
                    val moduleBean = ModuleBean(addr = 0)
                    selectedAdapter.modules.add(maxSensorNum + 1, moduleBean)
                    Collections.swap(selectedAdapter.modules, position, maxSensorNum + 1)
                    selectedAdapter.notifyDataSetChanged()
                }
            }
        }
        // The sort button saves. It needs rights and an enabled gateway; with no changes, it only
        // shows the saved hint.
        btnSort.setOnSingleClickListener {
            if (!hasRight) {
                return@setOnSingleClickListener
            }
            if (mainDevice?.enabled != 1) {
                val message = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getAppState().activityCount > 0 && message.length > 0) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(
                        HomgarApp.getContext(),
                        message,
                        Toast.LENGTH_SHORT
                    )
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@setOnSingleClickListener
            }
            if (hasUnsavedChanges()) {
                val linkedSensors =
                    ArrayList<LinkedSensor>()
                // A shallow copy of the adapter's selected modules, so this loop works on its own
                // list.
                val modulesCopy =
                    selectedAdapter.getSelectedModules().clone() as ArrayList<ModuleBean>
                var i = 0
                val size = modulesCopy.size
                while (i < size) {
                    val module = modulesCopy[i]
                    // Modules at addr 1, the same address as subAddr, are skipped and do not enter
                    // the linked list.
                    if (module.addr == 1) {
                        i++
                        continue
                    }
                    val param = LinkedSensor(
                        module.addr, module.lcdIcon
                    )
                    // Empty slots (addr 0) are kept as virtual entries, so the encoded param still
                    // has one entry for each slot position.
                    if (module.isVirtual || param.addr == 0) {
                        param.isVirtual = true
                    }
                    linkedSensors.add(param)
                    i++
                }
                // Without a sub-device nothing is sent. The param is set on a copy, so the stored
                // sub-device keeps its old param until the presenter handles the result.
                val localSubDevice = subDevice
                if (localSubDevice != null) {
                    val newParam =
                        LinkedSensor.getParamByV2LinkedSensors(
                            linkedSensors
                        )
                    val tempSubDevice = localSubDevice.copy()
                    tempSubDevice.weatherSensorLinkedSensorsParam = newParam
                    Logger.logError(
                        TAG,
                        "param:" + tempSubDevice.param
                    )
                    // A missing home or gateway sends an empty string for HID or iotId instead of
                    // null.
                    getPresenter().updateLinkedSensors(
                        Business.mHome?.HID ?: "", mainDevice?.iotId ?: "",
                        tempSubDevice.param,
                        localSubDevice
                    )
                }
            } else {
                val message = TextManager.TextLookup
                    .getText(StringKey.MODULE_LIST_SAVED_HINT)
                if (HomgarApp.getAppState().activityCount > 0 && message.length > 0) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(
                        HomgarApp.getContext(),
                        message,
                        Toast.LENGTH_SHORT
                    )
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            }
        }
    }

    /**
     * Loads the gateway, the slot count and the sub-device from Business for mid. Callers read the
     * results from the fields.
     */
    private fun getData() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            val activity = findActivity(this)
            // Without a gateway the hosting activity is finished. The early return leaves
            // maxSensorNum and subDevice as they were.
            activity?.finish()
            return
        }
        val model = mainDevice!!.modelCode
        // Models with a fixed sensor count keep the current maxSensorNum and skip the property
        // JSON entirely.
        if (!ProductCodes.hasFixedSensorNum(model)) {
            val json = mainDevice?.property
            if (!json.isNullOrEmpty()) {
                try {
                    val property = Gson().fromJson<MainDevice.GatewayProperty>(
                        json,
                        (object : TypeToken<MainDevice.GatewayProperty>() {}).type
                    )
                    // A null property or missing sensorNum keeps the previous value. Malformed
                    // JSON is caught below with the same effect.
                    maxSensorNum = property?.sensorNum ?: maxSensorNum
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                }
            }
        }
        subDevice = Business.getSubDevice(mid, subAddr)
    }

    /**
     * Whether the selected modules differ from the ones saved on the weather station.
     */
    private fun hasUnsavedChanges(): Boolean {
        // Mode 1 is what initViews passes to setData without rights, so a read-only list never
        // reports unsaved changes.
        if (selectedAdapter.mode == 1) {
            return false
        }
        val modulesCopy =
            selectedAdapter.getSelectedModules().clone() as ArrayList<ModuleBean>
        // Both sides are padded to maxSensorNum with empty modules before encoding. This way a
        // short list and its padded form produce the same param.
        if (modulesCopy.size < maxSensorNum) {
            for (i in modulesCopy.size until maxSensorNum) {
                val module = ModuleBean(mid = mid, addr = 0, pCode = 0, name = "", panel = null)
                modulesCopy.add(i, module)
            }
        }
        val param = ModuleBean.getParamByModules(modulesCopy)
        // The saved modules are taken again from the sub-device, so the comparison is with the
        // state that getData last loaded.
        val originalModules = subDevice?.getV2WeatherStationLinkedModules(true) ?: ArrayList()
        if (originalModules.size < maxSensorNum) {
            for (i in originalModules.size until maxSensorNum) {
                val module = ModuleBean(mid = mid, addr = 0, pCode = 0, name = "", panel = null)
                originalModules.add(i, module)
            }
        }
        val originalParam = ModuleBean.getParamByModules(originalModules)
        // Changes are found by comparing the encoded params, so only differences that reach the
        // encoding count as changes.
        return param != originalParam
    }

    /**
     * These view callbacks do nothing here. Of this group, only onProgress acts, and it just logs.
     */
    override fun hideLoading() {}
    override fun onDataLoaded() {}
    override fun onLoadStart() {}
    override fun showMessage(message: String) {}
    override fun onProgress(position: Int) {
        Logger.logError(TAG, "position:$position")
    }

    override fun onRequestResult(code: Int) {}

    override fun onRequestFailed() {}
    /**
     * The back key behaves like the back button and is always consumed; other keys return false to
     * the caller.
     */
    override fun onBackKey(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(getBaseFragmentActivity())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.create().show()
            }
            return true
        }
        return false
    }

    /**
     * Each resume re-reads the devices through refreshModuleList and rebuilds the adapter list.
     */
    override fun onResume() {
        super.onResume()
        refreshModuleList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing MID becomes an empty string. getData then finds no gateway and finishes the
        // activity.
        mid = requireArguments().getString("MID", "")
        hasRight = Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
        getData()
        // These lists are not padded yet; padding and the separator are added later by
        // refreshModuleList.
        selectedModules = subDevice?.getV2WeatherStationLinkedModules(true) ?: ArrayList()
        // V13 weather stations use their own module list
        availableModules = (if (mainDevice?.modelCode == ProductCodes.WEATHER_STATION_V13.modelCode) {
                Business.getV13WeatherModules(mid)
            } else {
                Business.getV2WeatherModules(mid)
            }).clone() as ArrayList<ModuleBean>
        // Removes every available module whose addr is already linked. After a removal, i--
        // followed by i++ keeps the same index, so the shifted next element is still checked. For
        // example, with [5,7,8] and 7 linked, the list becomes [5,8] and 8 is still tested.
        var i = 0
        while (i < availableModules.size) {
            for (addedModule in selectedModules) {
                if (addedModule.addr == availableModules[i].addr) {
                    availableModules.removeAt(i)
                    i--
                    break
                }
            }
            i++
        }
    }

    /**
     * Rebuilds both lists the same way onCreate does, after showing the saved hint, and then
     * refreshes the adapter.
     */
    override fun reloadModules() {
        val message = TextManager.TextLookup
            .getText(StringKey.MODULE_LIST_SAVED_HINT)
        if (HomgarApp.getAppState().activityCount > 0 && message.isNotEmpty()) {
            ToastHolder.toast?.cancel()
            ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), message, Toast.LENGTH_SHORT)
            ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
            ToastHolder.toast?.show()
        }
        // This reads the subDevice field before refreshModuleList calls getData, so it uses the
        // sub-device loaded by the previous getData.
        selectedModules = subDevice?.getV2WeatherStationLinkedModules(true) ?: ArrayList()

        // V13 weather stations use their own module list
        availableModules = (if (mainDevice?.modelCode == ProductCodes.WEATHER_STATION_V13.modelCode) {
                Business.getV13WeatherModules(mid)
            } else {
                Business.getV2WeatherModules(mid)
            }).clone() as ArrayList<ModuleBean>
        var i = 0
        while (i < availableModules.size) {
            for (addedModule in selectedModules) {
                if (addedModule.addr == availableModules[i].addr) {
                    availableModules.removeAt(i)
                    i--
                    break
                }
            }
            i++
        }
        refreshModuleList()
    }

    /**
     * Applies the last positions recorded by onMove. The adapter list is maxSensorNum slots, then
     * the separator at index maxSensorNum, then available modules.
     */
    override fun onMoveFinished() {
        if (srcPosition == -1) {
            return
        }
        if (targetPosition == -1) {
            return
        }
        if (srcPosition != -1 && targetPosition != -1) {
            if (targetPosition != this.maxSensorNum) {
                if (targetPosition < this.maxSensorNum) {
                    // Slot 0 accepts only a module whose panel is PRIMARY_PANEL or
                    // PRIMARY_PANEL_2. Otherwise the move is dropped, and the positions and
                    // highlights stay as they are.
                    if (targetPosition == 0) {
                        val panel =
                            selectedAdapter.modules[srcPosition].panel
                        if (panel != null && panel.modelCode == ProductCodes.PRIMARY_PANEL.modelCode || panel != null
                            && panel.modelCode == ProductCodes.PRIMARY_PANEL_2.modelCode
                        ) {
                        } else {
                            return
                        }
                    }
                    // A module dragged out of slot 0 may replace only a target with a null or
                    // primary panel. Any other target panel cancels the move.
                    if (srcPosition == 0) {
                        val panel =
                            selectedAdapter.modules[targetPosition].panel
                        if (panel != null && panel.modelCode != ProductCodes.PRIMARY_PANEL.modelCode && (panel.modelCode != ProductCodes.PRIMARY_PANEL_2.modelCode)) {
                            return
                        }
                    }
                    // When the module comes from the available area, an empty target slot takes
                    // the module and the module's entry is removed there. An occupied slot is
                    // swapped instead, so the displaced module moves into the available area.
                    if (srcPosition > this.maxSensorNum) {
                        val block: ModuleBean =
                            selectedAdapter.modules[targetPosition]
                        if (block.addr == 0) {
                            selectedAdapter.modules[targetPosition] =
                                selectedAdapter.modules[srcPosition]
                            selectedAdapter.modules.removeAt(srcPosition)
                            selectedAdapter.notifyItemMoved(srcPosition, targetPosition)

                            selectedAdapter.notifyItemRemoved(srcPosition)
                        } else {
                            Collections.swap(
                                selectedAdapter.modules,
                                srcPosition,
                                targetPosition
                            )
                            selectedAdapter.notifyItemMoved(srcPosition, targetPosition)
                        }
                    } else {
                        // Both positions are slots here, so the two modules simply trade places.
                        Collections.swap(selectedAdapter.modules, srcPosition, targetPosition)
                        selectedAdapter.notifyItemMoved(srcPosition, targetPosition)
                    }
                } else if (srcPosition > this.maxSensorNum) {
                    Collections.swap(selectedAdapter.modules, srcPosition, targetPosition)
                    selectedAdapter.notifyItemMoved(srcPosition, targetPosition)
                } else {
                    selectedAdapter.modules.add(targetPosition, ModuleBean(addr = 0))

                    selectedAdapter.notifyItemInserted(targetPosition)
                    Collections.swap(selectedAdapter.modules, srcPosition, targetPosition)
                    selectedAdapter.notifyItemMoved(srcPosition, targetPosition)
                }
            } else {
                // Dropping on the separator acts only when the list has no available modules, that
                // is, size maxSensorNum + 1. The module then moves to just after the separator and
                // its slot empties.
                if (selectedAdapter.modules.size == this.maxSensorNum + 1) {
                    selectedAdapter.modules.add(targetPosition + 1, ModuleBean(addr = 0))

                    selectedAdapter.notifyItemInserted(targetPosition + 1)
                    Collections.swap(selectedAdapter.modules, srcPosition, targetPosition + 1)
                    selectedAdapter.notifyItemMoved(srcPosition, targetPosition + 1)
                }
            }
            // Highlights set by onMove are cleared and the whole list is redrawn before both
            // positions are reset.
            for (i in selectedAdapter.modules) {
                i.isSelect = false
            }
            selectedAdapter.notifyDataSetChanged()
            targetPosition = -1
            srcPosition = targetPosition
        }
    }

    /**
     * Called during a drag. It records the positions and keeps only the target slot highlighted,
     * using the same slot-0 panel rules that onMoveFinished applies.
     */
    override fun onMove(src: Int, target: Int) {
        srcPosition = src
        targetPosition = target
        // Targets at the separator or in the available area are never highlighted; they only clear
        // other highlights.
        if (target < maxSensorNum) {
            var i = 0
            val size = selectedAdapter.modules.size - 1
            while (i <= size) {
                val item: ModuleBean = selectedAdapter.modules[i]
                if (i != target && item.isSelect) {
                    item.isSelect = false
                    selectedAdapter.notifyItemChanged(i, item)
                }
                if (i == target && !item.isSelect) {
                    // Slot 0 is highlighted only for a dragged module with a primary panel.
                    // Otherwise it stays unhighlighted.
                    if (i == 0) {
                        val panel =
                            selectedAdapter.modules[srcPosition].panel
                        if (panel != null && panel.modelCode == ProductCodes.PRIMARY_PANEL.modelCode || panel != null
                            && panel.modelCode == ProductCodes.PRIMARY_PANEL_2.modelCode
                        ) {
                            item.isSelect = true
                            selectedAdapter.notifyItemChanged(i, item)
                        }
                    } else if (srcPosition == 0) {
                        val panel = selectedAdapter.modules[i].panel
                        if (panel != null && panel.modelCode != ProductCodes.PRIMARY_PANEL.modelCode && (panel.modelCode != ProductCodes.PRIMARY_PANEL_2.modelCode)) {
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
                i++
            }
        } else {
            var i = 0
            val size = selectedAdapter.modules.size - 1
            while (i <= size) {
                val item: ModuleBean = selectedAdapter.modules[i]
                if (i != target && item.isSelect) {
                    item.isSelect = false
                    selectedAdapter.notifyItemChanged(i, item)
                }
                i++
            }
        }
    }

    @Subscribe
    fun dealMsg(msg: EventMsg) {
        // Events other than "msg"/"multi" are handled only for UPDATE_LINKED_LCD on this mid.
        // Those events append the received modules and rebuild the adapter list.
        if (!ViewUtilsKt.matchesMode(msg, "msg", "multi")) {
            if (msg.action == Action.UPDATE_LINKED_LCD) {
                if (mid == msg.data1 as? String) {
                    // data2 is cast unchecked to a list of ModuleBean, and the received modules
                    // are appended after any padding already in selectedModules.
                    selectedModules.addAll((msg.data2 as ArrayList<ModuleBean>))
                    refreshModuleList()
                }
            }
            return
        }
        // UPDATE_HOME_FRAGMENT only re-reads the devices; the adapter list is not rebuilt here.
        if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            getData()
        }
    }

    /**
     * Builds the adapter's list. For example, with maxSensorNum 9, 4 linked and 2 available
     * modules: 4 modules plus 5 empties at indices 0 to 8, the separator at 9, and the available
     * modules at 10 and 11.
     */
    private fun refreshModuleList() {
        getData()
        // Padding is written into selectedModules itself, so it remains for later calls. A list
        // already at or above maxSensorNum is left unchanged.
        if (selectedModules.size < maxSensorNum) {
            for (i in selectedModules.size until maxSensorNum) {
                val module = ModuleBean(mid = mid, addr = 0, pCode = 0, name = "", panel = null)
                selectedModules.add(i, module)
            }
        }
        val modules = ArrayList<ModuleBean>()
        modules.addAll(selectedModules)
        // separator entry between selected and available modules
        val addBtn = ModuleBean(addr = -1)
        modules.add(addBtn)
        modules.addAll(availableModules)

        // The adapter gets a new list. Later drags and removes change that list, not
        // selectedModules or availableModules.
        selectedAdapter.modules = modules
        selectedAdapter.notifyDataSetChanged()
    }

    companion object {
        protected const val DEFAULT_POSITION = 0
    }
}
