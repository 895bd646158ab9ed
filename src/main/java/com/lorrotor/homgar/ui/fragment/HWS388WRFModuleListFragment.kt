/*
 * Shows the modules linked to one sub-device of a gateway and lets users with edit rights add,
 * open, delete and drag-reorder them. refreshModules reloads the gateway and sub-device from
 * Business and binds the sub-device's weatherStationLinkedModules list to the adapter. Delete and
 * save-order build a copy of subDevice and send its param through presenter.updateSubDevice.
 * btnSort switches the adapter between displayMode 1 (plain list) and 2 (sort mode, save icon, add
 * button hidden). While there are unsaved changes, the back button and back key ask before
 * discarding. Every gated action shows a centered toast instead when the gateway's enabled flag is
 * not 1.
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
import app.ui.adapter.ViewUtilsKt.matchesMode as fieldEquals
import common.ActivityUtils
import common.ToastHolder
import app.device.SettingsPresenter
import app.device.mvp.SettingsView
import app.ui.adapter.ModuleListAdapter
import listener.bindClick
import text.StringKey
import app.dialog.MiscUtils
import org.greenrobot.eventbus.Subscribe
import java.util.Collections
import app.text.TextManager

class HWS388WRFModuleListFragment : BaseMvpFragment<SettingsPresenter>(), SettingsView, ModuleListAdapter.ModuleActionListener,
    ModuleListAdapter.DragSortCallback.DragListener {
    /**
     * mid comes from the "MID" argument in onCreate. addr starts at 1 and selects the sub-device
     * in Business; it is also passed on to child fragments.
     */
    var mid = ""
    var addr = 1
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    /**
     * Replaced in refreshModules by the list read from subDevice, the same list given to the
     * adapter.
     */
    private var modules = ArrayList<ModuleBean>()
    // 0 after saving the sort order, 1 after removing a module
    private var saveState = 0
    private lateinit var tvTitle: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var btnSort: ImageButton
    private lateinit var btnModuleAdd: ImageButton
    private lateinit var rvSensor: RecyclerView
    private val cache = mutableMapOf<Any, Any>()

    override fun getLayoutId(): Int { return R.layout.fragment_module_list }

    /**
     * The presenter is created and wired before any view work. The adapter's third argument grants
     * editing when permission or share level is 1, the same test the add and sort buttons use.
     */
    override fun initViews() {
        presenter = SettingsPresenter()
        presenter.view = this
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSort = requireView().findViewById(R.id.btnSort)
        btnModuleAdd = requireView().findViewById(R.id.btnModuleAdd)
        rvSensor = requireView().findViewById(R.id.rvSensor)
        tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_EXTERNAL_SENSOR)
        adapter = ModuleListAdapter(
            getFragmentContext(),
            modules,
            Business.getPermission() == 1 || Business.getShareLevel() == 1
        )
        adapter.editable = true
        adapter.notifyDataSetChanged()
        adapter.listener = this
        rvSensor.layoutManager = LinearLayoutManager(getFragmentContext())
        rvSensor.adapter = adapter
        val moduleCallback = ModuleListAdapter.DragSortCallback()
        moduleCallback.moveListener = this
        moduleTouchHelper = ModuleListAdapter.DragCallbackHolder(moduleCallback)
        // Automatic drag is off, so rows move only when onSortStart calls startDrag from a handle.
        moduleTouchHelper.callback.dragEnabled = false
        moduleTouchHelper.attachToRecyclerView(rvSensor)
        refreshModules()
    }
    /**
     * Reloads on every resume, so changes made in the link or style child fragments appear on
     * return.
     */
    override fun onResume() { super.onResume(); refreshModules() }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An absent argument leaves mid as "". loadDevices then finds no gateway and finishes the
        // host activity, even before views exist.
        mid = requireArguments().getString("MID","")
        loadDevices()
    }

    override fun initListeners() {
        btnBack.bindClick {
            // Pops straight away in plain mode or when the sorted order matches the stored one;
            // otherwise the discard dialog pops only after confirmation.
            if (!hasUnsavedChanges()) {
                popBackStack()
            }else {
                val builder = HintDialog.DialogBuilder(getFragmentContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.addButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                    { dialog -> dialog.dismiss()
                        popBackStack() }
                )
                builder.create().show()
            }
        }
        btnModuleAdd.bindClick {
            // Users without edit rights get no response at all, not even a toast.
            if (!(Business.getPermission() == 1 || Business.getShareLevel() == 1) ) return@bindClick
            if (mainDevice!!.enabled != 1) {
                val msg = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                // Cancelling the previous toast in ToastHolder keeps repeated taps from stacking
                // toasts. Nothing is shown when no activity is counted or the hint text is empty.
                if (HomgarApp.instance.activityCount > 0 && msg.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), msg, Toast.LENGTH_SHORT).apply {
                        setGravity(Gravity.CENTER, 0, 0)
                    }
                    ToastHolder.toast?.show()
                }
            }else {
                // Linking stays possible up to nine modules: with 8 modules the link fragment
                // opens, with 9 the max-size hint shows.
                if (modules.size < 9) {
                    val bundle = Bundle()
                    bundle.putString("MID", mid)
                    bundle.putInt("addr", addr)
                    bundle.putString("target", TAG)
                    val fragment = VD201LinkFragment()
                    fragment.arguments = bundle
                    startFragment(fragment)
                }else {
                    val msg = TextManager.TextLookup.getText(StringKey.MODULE_SIZE_MAX_HINT)
                    if (HomgarApp.instance.activityCount > 0 && msg.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), msg, Toast.LENGTH_SHORT).apply {
                            setGravity(Gravity.CENTER, 0, 0)
                        }
                        ToastHolder.toast?.show()
                    }
                }
            }
        }

        btnSort.bindClick {
            if (!(Business.getPermission() == 1 || Business.getShareLevel() == 1) ) return@bindClick
            if (mainDevice!!.enabled != 1) {
                val msg = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.instance.activityCount > 0 && msg.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), msg, Toast.LENGTH_SHORT).apply {
                        setGravity(Gravity.CENTER, 0, 0)
                    }
                    ToastHolder.toast?.show()
                }
            }else {
                // Entering sort mode also stretches the list to fill its parent so rows have room
                // to be dragged.
                if (adapter.displayMode == 1) {
                    adapter.switchMode(2)
                    btnSort.setImageResource(R.mipmap.btn_save_black)
                    btnModuleAdd.visibility = View.INVISIBLE
                    val params = rvSensor.layoutParams
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT
                    rvSensor.layoutParams = params
                }else {
                    // Saving runs only when the order actually changed; an unchanged order just
                    // leaves sort mode in the else branch.
                    if (hasUnsavedChanges()) {
                        val linkedSensors = ArrayList<LinkedSensor>()
                        for (m in adapter.modules) {
                            // Entries with addr 1 get no LinkedSensor. For modules with addr 1, 3
                            // and 5, only 3 and 5 go into the linked-sensor param.
                            if (m.addr != 1) {
                                val sensor = LinkedSensor(m.addr, m.lcdIcon)
                                linkedSensors.add(sensor)
                            }
                        }
                        val linkParam = LinkedSensor.getParamByLinkedSensors(linkedSensors)
                        val subCopy = subDevice!!.copy()
                        subCopy.weatherSensorLinkedSensorsParam = linkParam
                        subCopy.weatherStationLinkedModules = adapter.modules
                        // Marks this request as a sort save, so onSortCancel restores the plain
                        // layout afterwards.
                        saveState = 0
                        // The unmodified subDevice goes in as the first argument; the new state
                        // travels only in subCopy.param and style, with "" sent when style is
                        // null.
                        presenter.updateSubDevice(
                            subDevice!!,
                            Business.getHomeId(),
                            mainDevice!!.iotId,
                            subCopy.param,
                            subCopy.style ?: ""
                        )
                    }else {
                        adapter.switchMode(1)
                        btnSort.setImageResource(R.mipmap.btn_module_sort)
                        btnModuleAdd.visibility = View.VISIBLE
                        val params = rvSensor.layoutParams
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT
                        rvSensor.layoutParams = params
                    }
                }
            }
        }
    }

    /**
     * The gateway is checked first and the sub-device is looked up only if the gateway exists. A
     * null result from either lookup finishes the host activity, and callers then see a null
     * field.
     */
    fun loadDevices() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ActivityUtils.getActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            ActivityUtils.getActivity(this)?.finish()
        }
    }

    lateinit var adapter:  ModuleListAdapter
    lateinit var moduleTouchHelper:  ModuleListAdapter.DragCallbackHolder
    /**
     * Reorders adapter.modules in place and tells the RecyclerView the row moved, so no full
     * rebind happens during a drag.
     */
    override fun onMove(fromPosition: Int, toPosition: Int) {
        Collections.swap(adapter.modules, fromPosition, toPosition)
        adapter.notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Called from a row's sort handle; this is the only way a drag starts, because dragEnabled is
     * false.
     */
    override fun onSortStart(viewHolder: ModuleListAdapter.ModuleViewHolder) {
        moduleTouchHelper.startDrag(viewHolder)
    }

    override fun onDragFinished(position: Int) {

    }

    /**
     * Opens the style editor for the tapped module, passing the module as a parcelable with addr,
     * mid and type 1.
     */
    override fun onItemClick(position: Int) {
        if (mainDevice!!.enabled != 1) {
            val msg = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
            if (HomgarApp.instance.activityCount > 0 && msg.isNotEmpty()) {
                ToastHolder.toast?.cancel()
                ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), msg, Toast.LENGTH_SHORT).apply {
                    setGravity(Gravity.CENTER, 0, 0)
                }
                ToastHolder.toast?.show()
            }
        }else {
            val bundle = Bundle()
            bundle.putParcelable("data", adapter.modules[position])
            bundle.putInt("addr", addr)
            bundle.putString("MID", mid)
            bundle.putInt("type", 1)
            val fragment = HWS388WRFModuleStyleFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
    }

    override fun onDeleteClick(position: Int) {
        if (mainDevice!!.enabled != 1) {
            val msg = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
            if (HomgarApp.instance.activityCount > 0 && msg.isNotEmpty()) {
                ToastHolder.toast?.cancel()
                ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), msg, Toast.LENGTH_SHORT).apply {
                    setGravity(Gravity.CENTER, 0, 0)
                }
                ToastHolder.toast?.show()
            }
        }else {
            // Works on a copy so the held subDevice is untouched until the server update. The
            // command returned by deleteWeatherStationModule is sent in the style slot.
            val module = adapter.modules[position]
            val subCopy = subDevice!!.copy()
            val removeModuleCommand = subCopy.deleteWeatherStationModule(module)
            val moduleList = subCopy.weatherStationLinkedModules
            // drop every entry with the removed module's address
            var i = 0
            // The index advances only when nothing is removed, so adjacent duplicates are all
            // dropped: addrs [2,4,4,6] minus 4 leave [2,6].
            while (i < moduleList.size) {
                if (moduleList[i].addr == module.addr) {
                    moduleList.removeAt(i)
                }else {
                    i ++
                }
            }

            // Rebuilds the linked-sensor param from the remaining modules so it matches the
            // shortened list.
            val linkParam = LinkedSensor.getParamByLinkedSensors(LinkedSensor.getLinkedSensorsByModules(moduleList))
            subCopy.weatherSensorLinkedSensorsParam = linkParam
            // Flags a delete, so onSortCancel leaves the current display mode alone.
            saveState = 1
            presenter.updateSubDevice(
                subDevice!!,
                Business.getHomeId(),
                mainDevice!!.iotId,
                subCopy.param,
                removeModuleCommand
            )
        }
    }

    /**
     * After a sort save (saveState 0) this returns to plain mode and the wrap-content layout. In
     * every case it reloads the list from the stored sub-device, discarding unsaved drag order.
     */
    override fun onSortCancel() {
        if (saveState == 0) {
            adapter.switchMode(1)
            btnSort.setImageResource(R.mipmap.btn_module_sort)
            btnModuleAdd.visibility = View.VISIBLE
            val params = rvSensor.layoutParams
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            rvSensor.layoutParams = params
        }
        refreshModules()
    }

    fun onError(code: Int) { }

    fun onSuccess() { }

    override fun clearCache() { cache.clear() }

    override fun showLoading() { }

    override fun hideLoading() { }

    override fun showMessage(msg: String) { }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * Plain mode never counts as unsaved. In sort mode both lists are serialized with
     * ModuleBean.getParamByModules, and any difference in the resulting params, such as swapped
     * order, counts as a change.
     */
    fun hasUnsavedChanges(): Boolean {
        if (adapter.displayMode == 1) return false
        if (ModuleBean.getParamByModules(adapter.modules) != ModuleBean.getParamByModules(
                subDevice!!.weatherStationLinkedModules
            )) {
            return true
        }
        return false
    }

    @Subscribe
    fun dealMsg(msg: EventMsg) {
        // Only events that fieldEquals matches against "msg" and "multi" are handled, and only
        // UPDATE_HOME_FRAGMENT does anything. It reloads the device objects without rebinding the
        // adapter.
        if (fieldEquals(msg, "msg", "multi")) {
            when (msg.action) {
                Action.UPDATE_HOME_FRAGMENT -> loadDevices()
                else -> {}
            }
        }
    }

    fun refreshModules() {
        loadDevices()
        // If either lookup failed, the activity is already finishing and the adapter keeps its old
        // list.
        if (mainDevice == null || subDevice == null) return
        val moduleList = subDevice!!.weatherStationLinkedModules
        modules = moduleList
        adapter.modules = moduleList
        adapter.notifyDataSetChanged()
    }

    fun onRefresh() { }
    /**
     * The back key is always consumed, either popping or showing the discard dialog, so the host
     * never handles it itself. Other keys return false and pass through.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hasUnsavedChanges()) {
                popBackStack()
            }else {
                val builder = HintDialog.DialogBuilder(getFragmentContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.addButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                    { dialog -> dialog.dismiss()
                        popBackStack() }
                )
                builder.create().show()

            }
            return true
        }
        return false
    }
}
