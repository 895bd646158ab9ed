/*
 * Lets a user view and edit the modules linked to the weather-station sub-device (address 1) of
 * the gateway named by the MID argument. Linked modules appear in a sortable list, and the
 * gateway's other weather modules appear in a second list to pick from. onCreate reads the saved
 * links and all weather modules, initView builds both adapters and the drag helper, and initData
 * wires the clicks; initView must assign the lateinit views and adapters before initData touches
 * them. Every add, delete, resume or save result goes through refreshModuleLists, which pins the
 * first three entries to the saved ones and rebuilds the pick list. saveModules turns the selected
 * list into a parameter and sends it through the presenter, whose onParamUpdated callback
 * refreshes again.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7

import app.activity.ReactViewUtils
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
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
import app.ui.adapter.ModuleListAdapter
import app.ui.adapter.UtilityHelper
import app.ui.adapter.matchesMode
import app.ui.adapter.setTextFromResult
import app.device.mvp.BacklightContract
import app.dialog.MiscUtils
import org.greenrobot.eventbus.Subscribe
import app.device.BacklightPresenter
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import listener.bindClick
import java.util.Collections

/**
 * Serves as the view for BacklightPresenter and receives the selected list's drag moves through
 * DragListener.
 */
class HWS388WRF_V7ModuleListFragment : BaseMvpFragment<BacklightPresenter>(), BacklightContract,
    ModuleListAdapter.DragSortCallback.DragListener {

    private lateinit var titleView: TextView
    private lateinit var backButton: ImageButton
    private lateinit var sortButton: ImageButton
    private lateinit var sensorRecyclerView: RecyclerView
    private lateinit var unselectedTextView: TextView
    private lateinit var unselectedRecyclerView: RecyclerView
    private lateinit var unselectedLayout: LinearLayout
    private lateinit var selectedAdapter: ModuleListAdapter
    private lateinit var unselectedAdapter: ModuleListAdapter
    /**
     * Wraps the drag callback and is attached only to the selected list, so the unselected list
     * cannot be reordered.
     */
    private lateinit var moduleTouchHelper: ModuleListAdapter.DragCallbackHolder

    /**
     * loadDevices re-reads both device fields on every refresh; if the gateway is missing,
     * subDevice is never set and the selected list starts empty.
     */
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    private var mid: String = ""
    /**
     * Address of the sub-device whose linked modules are edited.
     */
    private var subAddr: Int = 1
    /**
     * True only when the current home reports owner == 1 or rightCode == 1; false when there is no
     * home.
     */
    private var canEdit: Boolean = false

    private var selectedModules: ArrayList<ModuleBean> = arrayListOf()
    private var weatherModules: ArrayList<ModuleBean> = arrayListOf()
    /**
     * Starts as the same list object as weatherModules, but onCreate then gives weatherModules a
     * new list, so this holds the filtered picks only after refreshModuleLists replaces it.
     */
    private var unselectedModules: ArrayList<ModuleBean> = weatherModules

    /**
     * Consumes the back key in both branches; with unsaved changes it offers Discard, which
     * leaves, or Save, which only calls saveModules and stays on the screen.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasUnsavedChanges()) {
                val builder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(TextManager, StringKey.SAVE_HINT, builder)
                builder.setNegativeButton(TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.setPositiveButton(TextManager.getText(StringKey.BUTTON_SAVE_TEXT)) { saveModules() }
                builder.create(false).show()
            } else {
                popBackStack()
            }
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        canEdit = Business.mHome?.let { it.owner == 1 || it.rightCode == 1 } == true
        // loadDevices must run first so that subDevice is set before the saved links are read from
        // it.
        loadDevices()
        selectedModules = subDevice?.getV7WeatherStationLinkedModules(true) ?: arrayListOf()
        weatherModules = Business.getWeatherModules(mid)
    }

    override fun initData() {
        backButton.bindClick {
            if (hasUnsavedChanges()) {
                val builder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(TextManager, StringKey.SAVE_HINT, builder)
                builder.setNegativeButton(TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.setPositiveButton(TextManager.getText(StringKey.BUTTON_SAVE_TEXT)) { saveModules() }
                builder.create(false).show()
            } else {
                popBackStack()
            }
        }

        // Deleting works by list position and only while the gateway is enabled (enabled == 1);
        // out-of-range positions are ignored.
        selectedAdapter.listener = object : ModuleListAdapter.ModuleActionListener {
            override fun onDeleteClick(position: Int) {
                if (mainDevice?.enabled == 1) {
                    if (selectedModules.size > position && position >= 0) {
                        selectedModules.removeAt(position)
                        refreshModuleLists()
                    }
                } else {
                    UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                }
            }

            // Only a real (non-virtual) HCS666FRF_X module opens its settings page; if its
            // sub-device no longer exists the lists are refreshed instead, and the catch swallows
            // a stale position.
            override fun onItemClick(position: Int) {
                try {
                    val module = selectedModules[position]
                    if (module.pCode == ProductModel.HCS666FRF_X.pCode && !module.isVirtual) {
                        val subDevice = Business.getSubDevice(mid, module.addr)
                        if (subDevice != null) {
                            startFragment(HCS666FRF_XSettingsFragment().apply {
                                arguments = Bundle().apply {
                                    putString("MID", this@HWS388WRF_V7ModuleListFragment.mid)
                                    putInt("addr", module.addr)
                                    putBoolean("from_weather_station", true)
                                }
                            })
                        } else {
                            refreshModuleLists()
                        }
                    }
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }
            }

            // Starting the drag by hand here is what lets the sort handle work while dragEnabled
            // is false.
            override fun onSortStart(holder: ModuleListAdapter.ModuleViewHolder) {
                moduleTouchHelper.startDrag(holder)
            }
        }

        unselectedAdapter.listener = object : ModuleListAdapter.ModuleActionListener {
            override fun onDeleteClick(position: Int) {}

            override fun onItemClick(position: Int) {
                if (canEdit) {
                    if (mainDevice?.enabled == 1) {
                        // Caps the selected list at nine entries: with 8 selected a tap adds the
                        // ninth, and with 9 it shows the max hint.
                        if (selectedModules.size < 9) {
                            try {
                                // The position indexes unselectedModules, which matches the rows
                                // of unselectedAdapter because refreshModuleLists gives both the
                                // same list.
                                selectedModules.add(unselectedModules[position])
                                refreshModuleLists()
                            } catch (e: IndexOutOfBoundsException) {
                                e.printStackTrace()
                            }
                        } else {
                            UtilityHelper.dispatchResult(TextManager, StringKey.MODULE_SIZE_MAX_HINT)
                        }
                    } else {
                        UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                    }
                }
            }

            override fun onSortStart(holder: ModuleListAdapter.ModuleViewHolder) {}
        }

        sortButton.bindClick { saveModules() }
    }

    override fun initView() {
        // The presenter gets its view before any click can reach saveModules.
        presenter = BacklightPresenter()
        presenter!!.view = this
        titleView = requireView().findViewById(R.id.tvTitle)
        backButton = requireView().findViewById(R.id.btnBack)
        sortButton = requireView().findViewById(R.id.btnSort)
        sensorRecyclerView = requireView().findViewById(R.id.rvSensor)
        unselectedTextView = requireView().findViewById(R.id.tvUnselected)
        unselectedRecyclerView = requireView().findViewById(R.id.rvUnselected)
        unselectedLayout = requireView().findViewById(R.id.llUnselected)
        TextManager.setTextFromResult(StringKey.DEVICE_EXTERNAL_SENSOR, titleView)
        unselectedTextView.setText(TextManager.getText(StringKey.ROOM_SETTINGS_UNSELECTED))
        // The adapter receives the selectedModules list object itself, so in-place edits appear
        // after notifyDataSetChanged.
        selectedAdapter = ModuleListAdapter(appContext, selectedModules, canEdit).apply {
            sortMode = true
            notifyDataSetChanged()
        }
        sensorRecyclerView.setLayoutManager(LinearLayoutManager(appContext))
        sensorRecyclerView.setAdapter(selectedAdapter)
        unselectedAdapter = ModuleListAdapter(appContext, weatherModules, false).apply {
            sortMode = false
            notifyDataSetChanged()
        }
        unselectedRecyclerView.setLayoutManager(LinearLayoutManager(appContext))
        unselectedRecyclerView.setAdapter(unselectedAdapter)
        moduleTouchHelper = ModuleListAdapter.DragSortCallback().run {
            moveListener = this@HWS388WRF_V7ModuleListFragment
            ModuleListAdapter.DragCallbackHolder(this)
        }
        // Dragging starts only from the item's sort handle
        moduleTouchHelper.callback.dragEnabled = false
        moduleTouchHelper.attachToRecyclerView(sensorRecyclerView)
        // Editors get displayMode 2, the save button, the pick list and a selected list stretched
        // to MATCH_PARENT (-1) both ways; others get displayMode 1, which hasUnsavedChanges treats
        // as never changed.
        if (canEdit) {
            sortButton.setVisibility(View.VISIBLE)
            selectedAdapter.displayMode = 2
            selectedAdapter.notifyDataSetChanged()
            unselectedLayout.setVisibility(View.VISIBLE)
            val layoutParams = sensorRecyclerView.layoutParams
            layoutParams.height = -1
            layoutParams.width = -1
            sensorRecyclerView.layoutParams = layoutParams
        } else {
            sortButton.setVisibility(View.INVISIBLE)
            selectedAdapter.displayMode = 1
            selectedAdapter.notifyDataSetChanged()
            unselectedLayout.setVisibility(View.GONE)
        }
        // Filters the pick list, which until now shows the unfiltered weatherModules.
        refreshModuleLists()
    }

    override fun getLayoutId2() = R.layout.fragment_module_list

    /**
     * Example: saved links A,B,C and a local list X,Y,Z,D become A,B,C,D. The first three slots
     * mirror the saved data only when both lists have at least three entries.
     */
    private fun refreshModuleLists() {
        loadDevices()
        subDevice?.getV7WeatherStationLinkedModules(true)?.let { modules ->
            if (selectedModules.size >= 3 && modules.size >= 3) {
                for (i in 0..2) selectedModules.set(i, modules[i])
            }
        }
        selectedAdapter.modules = selectedModules
        selectedAdapter.notifyDataSetChanged()
        // Works on a copy so that the removals below leave weatherModules whole for later
        // refreshes.
        unselectedModules = weatherModules.clone() as ArrayList<ModuleBean>
        var i = 0
        // The index advances only when nothing is removed, so neighbouring matches are not
        // skipped: addresses 2,3,4 with 2 and 3 selected leave just 4.
        while (i < unselectedModules.size) {
            if (selectedModules.any { it.addr == unselectedModules[i].addr }) {
                unselectedModules.removeAt(i)
            } else {
                i++
            }
        }
        unselectedAdapter.modules = unselectedModules
        unselectedAdapter.notifyDataSetChanged()
    }

    /**
     * If the gateway is gone, the hosting activity is finished and subDevice keeps whatever value
     * it had before.
     */
    private fun loadDevices() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        } else {
            subDevice = Business.getSubDevice(mid, subAddr)
        }
    }

    /**
     * Home updates only reload the devices. UPDATE_LINKED_LCD for this MID appends the modules in
     * data2 to the end of the selected list and updates only the selected adapter.
     */
    @Subscribe
    fun dealMsg(message: EventMsg) {
        if (message.matchesMode("msg", "multi")) {
            if (message.action == Action.UPDATE_HOME_FRAGMENT) {
                loadDevices()
            }
        } else if (message.action == Action.UPDATE_LINKED_LCD) {
            val data1 = message.data1 as? String
            if (mid == data1) {
                selectedModules.addAll(message.data2 as ArrayList<ModuleBean>)
                selectedAdapter.modules = selectedModules
                selectedAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Runs after the presenter reports a saved parameter; the refresh re-reads the devices through
     * loadDevices.
     */
    override fun onParamUpdated() {
        ToastUtil.showShortToast(TextManager.getText(StringKey.MODULE_LIST_SAVED_HINT))
        refreshModuleLists()
    }

    /**
     * These contract callbacks have no effect on this screen.
     */
    override fun finishActivity() {}

    override fun showName(message: String) {}

    override fun updateRecich(status: Int) {}

    override fun onParamsUpdated() {}

    override fun refresh() {}

    /**
     * Moves onto positions 0 to 2 are ignored, which keeps the first three entries fixed: dragging
     * row 5 to 3 swaps them, while dragging it to 2 does nothing.
     */
    override fun onMove(fromPosition: Int, toPosition: Int) {
        if (toPosition > 2) {
            Collections.swap(selectedAdapter.modules, fromPosition, toPosition)
            selectedAdapter.notifyItemMoved(fromPosition, toPosition)
        }
    }

    override fun onResume() {
        super.onResume()
        refreshModuleLists()
    }

    override fun onDragFinished(position: Int) {}

    /**
     * Rebinds every row when a drag begins.
     */
    override fun onDragStarted() {
        selectedAdapter.notifyDataSetChanged()
    }

    /**
     * Read-only mode (displayMode 1) never reports changes. Otherwise the current adapter list and
     * the sub-device's saved links are each turned into a parameter with getParamByModules, and
     * the two results are compared.
     */
    private fun hasUnsavedChanges(): Boolean {
        if (selectedAdapter.displayMode == 1) return false
        val currentParam = ModuleBean.getParamByModules(selectedAdapter.modules)
        val linkedModules = subDevice?.getV7WeatherStationLinkedModules(true) ?: arrayListOf()
        val savedParam = ModuleBean.getParamByModules(linkedModules)
        return currentParam != savedParam
    }

    /**
     * canEdit is checked before the gateway state, so non-editors get no hint at all; when nothing
     * has changed, it only shows the saved hint and sends nothing.
     */
    private fun saveModules() {
        val isGatewayEnabled = mainDevice?.enabled == 1
        if (!canEdit) return
        if (!isGatewayEnabled) {
            UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
        } else if (hasUnsavedChanges()) {
            val linkedSensors = arrayListOf<LinkedSensor>()
            // Modules at address 1 are left out; every other module keeps its address, LCD icon
            // and virtual flag.
            selectedAdapter.modules.forEachIndexed { _, module ->
                if (module.addr != 1) {
                    val linkedSensor = LinkedSensor(module.addr, module.lcdIcon)
                    if (module.isVirtual) linkedSensor.isVirtual = true
                    linkedSensors.add(linkedSensor)
                }
            }
            subDevice?.let { device ->
                val param = LinkedSensor.getParamByV7LinkedSensors(linkedSensors)
                // The new parameter is set on the result of device.copy(), and the presenter
                // receives it along with the original device object; a missing home id or iotId is
                // sent as an empty string.
                val updatedDevice = device.copy().apply { weatherSensorLinkedSensorsParam = param }
                Logger.logError(tag, "param:${updatedDevice.param}")
                presenter!!.updateSubDeviceParam(Business.mHome?.hid ?: "", mainDevice?.iotId ?: "", updatedDevice.param, device)
            }
        } else {
            UtilityHelper.dispatchResult(TextManager, StringKey.MODULE_LIST_SAVED_HINT)
        }
    }

    companion object {
        const val ZERO_INDEX = 0
    }
}
