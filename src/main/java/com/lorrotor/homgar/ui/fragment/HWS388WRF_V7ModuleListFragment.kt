/*
 * Shows which modules are linked to a weather-station sub-device and lets an editor choose and
 * reorder them. An upper list holds the selected modules and a lower list holds the main device's
 * weather modules that are not yet selected. onCreate reads the "MID" argument, loads the main
 * device and the sub-device at address 1 from Business, and seeds both lists. initView builds the
 * two adapters over those lists, and refreshLists re-syncs them after every add, delete, save and
 * resume. The sort button serializes the selected modules into a linked-sensor param and sends it
 * through SettingsPresenter.updateParam; onSaveSuccess then toasts and refreshes. onCreate must
 * run before initView, and initView before any refreshLists call, because the adapters are
 * lateinit.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import app.ui.adapter.ModuleAdapter
import app.ui.ClickBinder
import common.ActivityUtils
import common.ToastHolder
import app.device.mvp.SettingsView
import app.dialog.MiscUtils
import app.util.ViewUtils
import org.greenrobot.eventbus.Subscribe
import app.device.SettingsPresenter
import product.ProductCodes
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.util.Collections
import app.ui.adapter.ViewUtilsKt

class HWS388WRF_V7ModuleListFragment : BaseMvpFragment<SettingsPresenter>(), SettingsView,
    ModuleAdapter.TouchCallback.MoveListener {

    /**
     * Filled from the "MID" argument in onCreate; it stays empty when the argument is absent.
     */
    var mainDeviceId: String = ""
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    /**
     * Address of the sub-device that loadDevices looks up under the main device. The save path
     * leaves out modules whose addr is 1, which is this same value.
     */
    var subDeviceAddr: Int = 1

    lateinit var tvTitle: TextView
    lateinit var btnBack: ImageButton
    lateinit var btnSort: ImageButton
    lateinit var rvSensor: RecyclerView
    lateinit var tvUnselected: TextView
    lateinit var rvUnselected: RecyclerView
    lateinit var llUnselected: LinearLayout
    lateinit var selectedAdapter: ModuleAdapter
    lateinit var unSelectedAdapter: ModuleAdapter
    lateinit var moduleTouchHelper: ModuleAdapter.TouchHelper
    /**
     * Selected modules, seeded in onCreate and changed by taps, deletes and UPDATE_LINKED_LCD
     * events. refreshLists overwrites its first three slots and reassigns it to
     * selectedAdapter.modules.
     */
    var modules: ArrayList<ModuleBean> = ArrayList()
    /**
     * Every weather module of the main device, taken from Business. refreshLists clones it, so
     * filtering never shrinks this list.
     */
    var weatherModules: ArrayList<ModuleBean>
    /**
     * Available modules shown in the lower list. Until the first refreshLists it is the same list
     * object as weatherModules; after that it is a filtered clone.
     */
    var unselectedModules: ArrayList<ModuleBean>
    /**
     * True only when the current home has owner == 1 or rightCode == 1; a null home leaves it
     * false.
     */
    var canEdit: Boolean = false

    init {
        weatherModules = ArrayList()
        unselectedModules = weatherModules
    }

    override fun showError(code: Int) {
    }

    override fun showLoading() {
    }

    override fun onStateChanged(state: Int) {
    }

    override fun showMessage(message: String) {
    }

    override fun onRequestFinish() {
    }

    /**
     * Each toast in this class follows the same pattern. It cancels the toast held in ToastHolder
     * so only one is visible, and it shows only while an activity is counted and the text is
     * non-empty. A duration of 0 is LENGTH_SHORT and gravity 17 is Gravity.CENTER.
     */
    override fun onSaveSuccess() {
        val savedHint: String = TextManager.TextLookup.getText(StringKey.MODULE_LIST_SAVED_HINT)
        if (HomgarApp.getAppState().activityCount > 0 && savedHint.isNotEmpty()) {
            val toast: Toast? = ToastHolder.toast
            if (toast != null) {
                toast.cancel()
            }
            val makeText = Toast.makeText(HomgarApp.getAppContext(), savedHint, 0)
            ToastHolder.toast = makeText
            makeText?.setGravity(17, 0, 0)
            val toast2: Toast? = ToastHolder.toast
            if (toast2 != null) {
                toast2.show()
            }
        }
        // Reloads the sub-device from Business and rebuilds both lists after the save.
        refreshLists()
    }

    override fun onRequestStart() {
    }

    override fun hideLoading() {
    }

    /**
     * Notifies only the selected list; the unselected list is rebuilt by refreshLists.
     */
    override fun refreshModules() {
        selectedAdapter.notifyDataSetChanged()
    }

    /**
     * Returns false for other keys so they propagate. The back key is always consumed. It pops at
     * once when nothing changed; otherwise the discard dialog pops only on confirm, so dismissing
     * it another way keeps the fragment open.
     */
    override fun onKeyDown(i: Int, keyEvent: KeyEvent): Boolean {
        if (i != KeyEvent.KEYCODE_BACK) {
            return false
        }
        if (!hasUnsavedChanges()) {
            popBackStack()
        } else {
            val dialogBuilder: HintDialog.DialogBuilder = HintDialog.DialogBuilder(getBaseContext())
            MiscUtils.showHintDialog(
                TextManager.TextLookup,
                StringKey.DISCARD_HINT,
                dialogBuilder
            )
            dialogBuilder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { hintDialog ->
                hintDialog.dismiss()
                this@HWS388WRF_V7ModuleListFragment.popBackStack()
            }
            val dialog: HintDialog = dialogBuilder.create()
            dialog.show()
        }
        return true
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val string: String = requireArguments().getString("MID", "")
        mainDeviceId = string
        val mHome = Business.mHome
        // Editing rights are fixed here and later decide the adapter mode, the sort button and
        // whether the lower list is shown.
        canEdit = mHome != null && (mHome.owner == 1 || mHome.rightCode == 1)
        // If the main device is missing, this finishes the host activity and leaves subDevice
        // null, so modules starts empty.
        loadDevices()
        this.modules = this.subDevice?.getV7WeatherStationLinkedModules(true) ?: ArrayList()
        this.weatherModules = Business.getWeatherModules(mainDeviceId)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_module_list
    }

    /**
     * i is the dragged position and i2 the target. The swap runs only when i2 is 3 or more, so
     * dragging from 4 to 2 is ignored while dragging from 4 to 3 swaps. The swap acts on
     * selectedAdapter.modules.
     */
    override fun onMove(i: Int, i2: Int) {
        // The first three positions are fixed
        if (i2 > 2) {
            Collections.swap(selectedAdapter.modules, i, i2)
            selectedAdapter.notifyItemMoved(i, i2)
        }
    }

    override fun onResume() {
        super.onResume()
        refreshLists()
    }

    /**
     * Receives EventBus messages. A "msg"/"multi" UPDATE_HOME_FRAGMENT only reloads the devices
     * without refreshing the lists. An UPDATE_LINKED_LCD for this main device appends data2 to the
     * selected modules as-is, with no duplicate filtering and no change to the unselected list.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (ViewUtils.isTarget(msg, "msg", "multi")) {
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                loadDevices()
            }
        } else if (msg.action == Action.UPDATE_LINKED_LCD) {
            val value1 = msg.data1
            if (value1 is String) {
                if (mainDeviceId == value1) {
                    val value2 = msg.data2
                    modules.addAll(value2 as ArrayList<ModuleBean>)
                    selectedAdapter.modules = modules
                    selectedAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun initListener() {
        // Uses the same unsaved-changes check and discard dialog as onKeyDown.
        ClickBinder.setOnClick(btnBack) { _view ->
            if (!hasUnsavedChanges()) {
                this@HWS388WRF_V7ModuleListFragment.popBackStack()
            } else {
                val dialogBuilder: HintDialog.DialogBuilder =
                    HintDialog.DialogBuilder(this@HWS388WRF_V7ModuleListFragment.getBaseContext())
                MiscUtils.showHintDialog(
                    TextManager.TextLookup,
                    StringKey.DISCARD_HINT,
                    dialogBuilder
                )
                dialogBuilder.setConfirmButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) { hintDialog ->
                    hintDialog.dismiss()
                    this@HWS388WRF_V7ModuleListFragment.popBackStack()
                }
                val dialog: HintDialog = dialogBuilder.create()
                dialog.show()
            }
        }
        selectedAdapter.listener = object : ModuleAdapter.Listener {
            override fun onStartDrag(viewHolder: ModuleAdapter.ViewHolder) {
                // Long-press drag is disabled in initView, so dragging starts only when the
                // adapter reports onStartDrag.
                this@HWS388WRF_V7ModuleListFragment.moduleTouchHelper.startDrag(viewHolder)
            }

            // Only a non-virtual module with the HCS666FRF_X product code opens a settings screen.
            // An out-of-range position is caught and logged.
            override fun onItemClick(position: Int) {
                try {
                    val moduleBean: ModuleBean = modules[position]
                    if (moduleBean.pCode == ProductCodes.HCS666FRF_X.code && !moduleBean.isVirtual) {
                        // If Business no longer knows this sub-device, the lists are refreshed
                        // instead of opening a settings screen for it.
                        if (Business.getSubDevice(
                                mainDeviceId,
                                moduleBean.addr
                            ) as SubDevice? == null
                        ) {
                            this@HWS388WRF_V7ModuleListFragment.refreshLists()
                            return
                        }
                        val bundle: Bundle = Bundle()
                        bundle.putString("MID", mainDeviceId)
                        bundle.putInt("addr", moduleBean.addr)
                        // Passes on that the settings screen was opened from the weather-station
                        // list.
                        bundle.putBoolean("from_weather_station", true)
                        this@HWS388WRF_V7ModuleListFragment.startFragment(
                            HCS666FRF_XSettingsFragment().apply {
                                setArguments(bundle)
                            })
                    }
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }
            }

            override fun onItemDelete(position: Int) {
                // enabled != 1 also holds when mainDevice is null, so deletes are refused with the
                // gateway-disabled hint in that case too.
                if (mainDevice?.enabled != 1) {
                    val disableHint: String =
                        TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getAppState().activityCount > 0 && disableHint.isNotEmpty()) {
                        val toast2: Toast? = ToastHolder.toast
                        if (toast2 != null) {
                            toast2.cancel()
                        }
                        val makeText: Toast? = Toast.makeText(
                            HomgarApp.getAppContext(),
                            disableHint,
                            0
                        )
                        ToastHolder.toast = makeText
                        makeText?.setGravity(17, 0, 0)
                        val toast3: Toast? = ToastHolder.toast
                        if (toast3 != null) {
                            toast3.show()
                        }
                    }
                } else if (modules.size > position && position >= 0) {
                    // Once the module is removed, refreshLists no longer finds its addr among the
                    // selected modules and shows it again in the lower list.
                    modules.removeAt(position)
                    refreshLists()
                }
            }
        }
        // The lower list supports only taps: drag and delete do nothing.
        unSelectedAdapter.listener = object : ModuleAdapter.Listener {
            override fun onStartDrag(viewHolder: ModuleAdapter.ViewHolder) {
            }

            // An add needs canEdit, an enabled main device and fewer than 9 selected modules. With
            // 8 selected a tap makes 9, and the next tap shows the size-limit hint. Without
            // canEdit the tap is silently ignored.
            override fun onItemClick(position: Int) {
                if (canEdit) {
                    if (mainDevice?.enabled == 1) {
                        if (modules.size < 9) {
                            try {
                                // The module is added by object, and the next refreshLists drops
                                // it from the lower list by matching its addr.
                                modules.add(unselectedModules.get(position))
                                refreshLists()
                            } catch (e: IndexOutOfBoundsException) {
                                e.printStackTrace()
                            }
                        } else {
                            val hint: String =
                                TextManager.TextLookup.getText(StringKey.MODULE_SIZE_MAX_HINT)
                            if (HomgarApp.getAppState().activityCount > 0 && hint.isNotEmpty()) {
                                val toast2: Toast? = ToastHolder.toast
                                if (toast2 != null) {
                                    toast2.cancel()
                                }
                                val makeText: Toast? = Toast.makeText(
                                    HomgarApp.getAppContext(),
                                    hint,
                                    0
                                )
                                ToastHolder.toast = makeText
                                makeText?.setGravity(17, 0, 0)
                                val toast3: Toast? = ToastHolder.toast
                                if (toast3 != null) {
                                    toast3.show()
                                }
                            }
                        }
                    } else {
                        val disableHint: String =
                            TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                        if (HomgarApp.getAppState().activityCount > 0 && disableHint.isNotEmpty()) {
                            val toast2: Toast? = ToastHolder.toast
                            if (toast2 != null) {
                                toast2.cancel()
                            }
                            val makeText: Toast? = Toast.makeText(
                                HomgarApp.getAppContext(),
                                disableHint,
                                0
                            )
                            ToastHolder.toast = makeText
                            makeText?.setGravity(17, 0, 0)
                            val toast3: Toast? = ToastHolder.toast
                            if (toast3 != null) {
                                toast3.show()
                            }
                        }
                    }
                }
            }

            override fun onItemDelete(position: Int) {
            }
        }
        ClickBinder.setOnClick(btnSort) { _view ->
            if (canEdit) {
                if (mainDevice?.enabled == 1) {
                    // With no difference from the stored configuration, no request is sent and the
                    // saved hint is shown instead.
                    if (hasUnsavedChanges()) {
                        val array: ArrayList<LinkedSensor> = ArrayList()
                        var index: Int = 0
                        // Walks the adapter's current order, so drag reordering decides the order
                        // of the sent sensors.
                        while (index < selectedAdapter.modules.size) {
                            val moduleBean: ModuleBean =
                                selectedAdapter.modules[index] as ModuleBean
                            if (moduleBean.addr != 1) {
                                val linkedSensor = LinkedSensor(
                                    moduleBean.addr,
                                    moduleBean.lcdIcon
                                )
                                // The virtual flag is set only when true; otherwise LinkedSensor
                                // keeps its own default.
                                if (moduleBean.isVirtual) {
                                    linkedSensor.isVirtual = true
                                }
                                array.add(linkedSensor)
                            }
                            index++
                        }
                        // When subDevice is null nothing is sent and the button does nothing.
                        subDevice?.let { device: SubDevice ->
                            val v7LinkedSensors: String = LinkedSensor.getParamByV7LinkedSensors(array)
                            // The new param is written to the copy, not to device. Only copy.param
                            // is sent, and device goes to the presenter alongside it.
                            val copy: SubDevice = device.copy()
                            copy.setWeatherSensorLinkedSensorsParam(v7LinkedSensors)
                            Logger.logError(
                                logTag,
                                "param:" + copy.param
                            )
                            val settingsPresenter = presenter
                            val mHome = Business.mHome
                            val str2: String? = mHome?.HID
                            val str3: String? = mainDevice?.iotId
                            val str4: String = copy.param
                            // A missing home HID or main-device iotId is sent as an empty string.
                            settingsPresenter.updateParam(
                                str2 ?: "",
                                str3 ?: "",
                                str4,
                                device
                            )
                        }
                    } else {
                        val saveHint: String =
                            TextManager.TextLookup.getText(StringKey.MODULE_LIST_SAVED_HINT)
                        if (HomgarApp.getAppState().activityCount > 0 && saveHint.isNotEmpty()) {
                            val toast2: Toast? = ToastHolder.toast
                            if (toast2 != null) {
                                toast2.cancel()
                            }
                            val makeText: Toast? = Toast.makeText(
                                HomgarApp.getAppContext(),
                                saveHint,
                                0
                            )
                            ToastHolder.toast = makeText
                            makeText?.setGravity(17, 0, 0)
                            val toast3: Toast? = ToastHolder.toast
                            if (toast3 != null) {
                                toast3.show()
                            }
                        }
                    }
                } else {
                    val disableHint: String =
                        TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getAppState().activityCount > 0 && disableHint.isNotEmpty()) {
                        val toast2: Toast? = ToastHolder.toast
                        if (toast2 != null) {
                            toast2.cancel()
                        }
                        val makeText: Toast? = Toast.makeText(
                            HomgarApp.getAppContext(),
                            disableHint,
                            0
                        )
                        ToastHolder.toast = makeText
                        makeText?.setGravity(17, 0, 0)
                        val toast3: Toast? = ToastHolder.toast
                        if (toast3 != null) {
                            toast3.show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the presenter and binds the views. It builds one adapter per list over the fields
     * that onCreate prepared, then sets the edit mode from canEdit.
     */
    override fun initView() {
        presenter = SettingsPresenter()
        presenter.view = this
        val findViewById: View? = requireView().findViewById(R.id.tvTitle)
        tvTitle = findViewById as TextView
        val findViewById2: View? = requireView().findViewById(R.id.btnBack)
        btnBack = findViewById2 as ImageButton
        val findViewById3: View? = requireView().findViewById(R.id.btnSort)
        btnSort = findViewById3 as ImageButton
        val findViewById4: View? = requireView().findViewById(R.id.rvSensor)
        rvSensor = findViewById4 as RecyclerView
        val findViewById5: View? = requireView().findViewById(R.id.tvUnselected)
        tvUnselected = findViewById5 as TextView
        val findViewById6: View? = requireView().findViewById(R.id.rvUnselected)
        rvUnselected = findViewById6 as RecyclerView
        val findViewById7: View? = requireView().findViewById(R.id.llUnselected)
        llUnselected = findViewById7 as LinearLayout
        ViewUtilsKt.setTextFromResult(
            TextManager.TextLookup,
            StringKey.DEVICE_EXTERNAL_SENSOR,
            tvTitle
        )
        tvUnselected.setText(TextManager.TextLookup.getText(StringKey.ROOM_SETTINGS_UNSELECTED))
        selectedAdapter = ModuleAdapter(getBaseContext(), modules, canEdit)
        selectedAdapter.isSelectedList = true
        selectedAdapter.notifyDataSetChanged()
        rvSensor.setLayoutManager(LinearLayoutManager(getBaseContext()))
        rvSensor.setAdapter(selectedAdapter)
        // The lower list is never editable, whatever canEdit is.
        unSelectedAdapter = ModuleAdapter(getBaseContext(), weatherModules, false)
        unSelectedAdapter.isSelectedList = false
        unSelectedAdapter.notifyDataSetChanged()
        rvUnselected.setLayoutManager(LinearLayoutManager(getBaseContext()))
        rvUnselected.setAdapter(unSelectedAdapter)
        var touchCallback = ModuleAdapter.TouchCallback()
        touchCallback.moveListener = this
        moduleTouchHelper = ModuleAdapter.TouchHelper(touchCallback)
        // Turns off long-press drag, so moves go through moduleTouchHelper.startDrag from
        // onStartDrag and then to onMove.
        moduleTouchHelper.callback.longPressDragEnabled = false
        moduleTouchHelper.attachToRecyclerView(rvSensor)
        // Mode 2 makes the selected list editable and mode 1 read-only; hasUnsavedChanges treats
        // mode 1 as never changed. The -1 sizes are MATCH_PARENT.
        if (this.canEdit) {
            btnSort.setVisibility(View.VISIBLE)
            selectedAdapter.mode = 2
            selectedAdapter.notifyDataSetChanged()
            llUnselected.setVisibility(View.VISIBLE)
            val layoutParams: ViewGroup.LayoutParams = rvSensor.getLayoutParams()
            layoutParams.height = -1
            layoutParams.width = -1
            rvSensor.setLayoutParams(layoutParams)
        } else {
            btnSort.setVisibility(View.INVISIBLE)
            selectedAdapter.mode = 1
            selectedAdapter.notifyDataSetChanged()
            llUnselected.setVisibility(View.GONE)
        }
        // First run of the filtering that fills the lower list.
        refreshLists()
    }

    /**
     * Re-reads both devices from Business. A missing main device finishes the activity and returns
     * early, leaving subDevice at its previous value.
     */
    fun loadDevices() {
        mainDevice = Business.getMainDevice(mainDeviceId) as MainDevice?
        if (mainDevice == null) {
            val activity = ActivityUtils.findActivity(this)
            activity?.finish()
            return
        }
        subDevice = Business.getSubDevice(mainDeviceId, subDeviceAddr) as SubDevice?
    }

    /**
     * Serializes the adapter's modules and the sub-device's stored linked modules with
     * getParamByModules and compares the two strings; any difference counts as unsaved. A null
     * sub-device is compared as an empty list.
     */
    fun hasUnsavedChanges(): Boolean {
        if (selectedAdapter.mode == 1) {
            return false
        }
        val paramByModules: String = ModuleBean.getParamByModules(selectedAdapter.modules)
        val subDevice2: SubDevice? = subDevice
        return paramByModules != ModuleBean.getParamByModules(
            subDevice2?.getV7WeatherStationLinkedModules(true) ?: ArrayList()
        )
    }

    fun refreshLists() {
        // Reloads the devices first, so the fixed slots and the change check use the latest cached
        // sub-device.
        loadDevices()
        val sub: SubDevice? = subDevice
        val lcdLcdWeatherModules: ArrayList<ModuleBean> =
            sub?.getV7WeatherStationLinkedModules(true) ?: ArrayList()
        // The first three slots always mirror the device's own modules
        if (modules.size >= 3 && lcdLcdWeatherModules.size >= 3) {
            for (i in 0..2) {
                modules.set(i, lcdLcdWeatherModules.get(i))
            }
        }
        selectedAdapter.modules = modules
        selectedAdapter.notifyDataSetChanged()
        // ArrayList.clone is shallow: the list is new, so removeAt leaves weatherModules whole,
        // but the ModuleBean objects are shared.
        val clone: Any = weatherModules.clone()
        val arrayList: ArrayList<ModuleBean> =
            clone as ArrayList<ModuleBean>
        this.unselectedModules = arrayList
        // After a removal, i is decremented so the element that shifted into slot i is checked
        // too. For [A, B, C] with A and B selected: A is removed giving [B, C], i returns to 0,
        // then B is removed giving [C], and C stays.
        var i: Int = 0
        while (i < arrayList.size) {
            if (modules.any { moduleBean -> moduleBean.addr == unselectedModules[i].addr }) {
                unselectedModules.removeAt(i)
                i--
            }
            i++
        }
        unSelectedAdapter.modules = unselectedModules
        unSelectedAdapter.notifyDataSetChanged()
    }

    companion object {
        const val UNSET_VALUE: Int = 0
    }
}
