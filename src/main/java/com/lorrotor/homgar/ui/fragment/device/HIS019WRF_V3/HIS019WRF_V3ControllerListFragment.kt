/*
 * Lets the user view and rearrange which controllers are linked to a weather-station sub device,
 * and saves the new list to the gateway. onCreate and getData load the gateway, the sub device and
 * the slot count. refreshModules builds the adapter rows: controllerCount linked slots padded with
 * addr 0 placeholders, then a divider row with addr -1, then known controllers that are not yet
 * linked. onMove records each drag step and onDragIdle applies the move between the two sections,
 * reserving slot 0 for the first-slot model, while delete clicks push a row below the divider.
 * hasChanges compares the encoded params of the edited and stored lists, and saveChanges sends the
 * new param through the presenter.
 */
package com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3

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
import com.lorrotor.homgar.base.HomGarBaseActivity
import com.lorrotor.homgar.bean.LinkedController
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
import java.util.Collections
import org.greenrobot.eventbus.Subscribe
import app.ui.ClickBinder

class HIS019WRF_V3ControllerListFragment : BaseMvpFragment<BacklightPresenter>(), BacklightContract,
    ModuleAdapter.DragSortCallback.DragListener {
    lateinit var tvTitle: TextView
    lateinit var btnBack: ImageButton
    lateinit var btnSort: ImageButton
    lateinit var rvSensor: RecyclerView
    lateinit var selectedAdapter: ModuleAdapter
    lateinit var moduleTouchHelper: ModuleAdapter.DragSortTouchHelper
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    /**
     * Set in onCreate from the home's owner or rightCode. When true the adapter uses display mode
     * 2 and the save button shows; when false it uses read-only mode 1, and saveChanges returns at
     * once.
     */
    var editable = false
    var mid = ""
    /**
     * Sub device address passed with mid to Business.getSubDevice; nothing in this class changes
     * it from 1.
     */
    var addr = 1
    /**
     * Linked controllers shown above the divider. refreshModules pads this list in place with
     * placeholders, so the padding stays in it between refreshes.
     */
    var modules: ArrayList<ModuleBean> = ArrayList()
    /**
     * Known controllers for this gateway, minus any already in modules with the same addr and
     * port; they are listed below the divider.
     */
    var savedControllers: ArrayList<ModuleBean> = ArrayList()
    /**
     * Number of slots above the divider. It stays 9 until getData reads controllerNum for models
     * without a fixed count. The drag and delete code treats index controllerCount as the divider
     * row.
     */
    var controllerCount = 9
    override fun getLayoutId(): Int = R.layout.fragment_v2_module_list

    /**
     * Only the back key is consumed. With no changes it pops at once; otherwise the dialog offers
     * discard, which pops, or save, which runs saveChanges. Other keys return false and pass
     * through.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hasChanges()) {
                popBackStack()
            } else {
                val b = HintDialog.DialogBuilder(
                    requireAppContext()
                )
                MiscUtils.showHintDialog(TextManager, StringKey.SAVE_HINT, b)
                b.setCancelListener(
                    TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) { dialog: HintDialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                b.setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_SAVE_TEXT)
                ) { x: HintDialog -> saveChanges(this) }
                b.fitHintGravity(false).show()
            }
            return true
        }
        return false
    }

    override fun initData() {
        // Same back flow as onKeyDown, with the dialog actions given as listener objects instead
        // of lambdas.
        ClickBinder.bindClick(btnBack) {
            if (!hasChanges()) {
                popBackStack()
            } else {
                val b = HintDialog.DialogBuilder(
                    requireAppContext()
                )
                MiscUtils.showHintDialog(TextManager, StringKey.SAVE_HINT, b)
                b.setCancelListener(
                    TextManager.getText(StringKey.BUTTON_DISCARD_TEXT),
                    HIS019ControllerListExitConfirm( this)
                )
                b.setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_SAVE_TEXT),
                    HIS019ControllerListResetConfirm( this)
                )
                b.fitHintGravity(false).show()
            }
        }
        selectedAdapter.listener = object : ModuleAdapter.OnModuleClickListener {
            override fun onStartDrag(holder: ModuleAdapter.SensorViewHolder) {
                moduleTouchHelper.startDrag(holder)
            }

            override fun onDeleteClick(index: Int) {
                // A gateway whose enabled flag is not 1 cannot be edited; a hint is shown and
                // nothing moves.
                if (mainDevice?.enabled != 1) {
                    UtilityHelper.dispatchResult(
                        TextManager, StringKey.GATEWAY_DISABLE_HINT
                    )
                    return
                }
                // The row is pushed just below the divider: a placeholder is inserted at
                // controllerCount + 1 and swapped with the row. With controllerCount 9 and index
                // 2, the placeholder goes in at 10, row 2 moves to 10 and the placeholder fills
                // slot 2, so the top keeps nine rows.
                if (modules.size > index && index >= 0) {
                    val module =
                        ModuleBean(addr = 0)
                    selectedAdapter.modules.add(controllerCount + 1, module)
                    Collections.swap(
                        selectedAdapter.modules, index, controllerCount +
                                1
                    )
                    selectedAdapter.notifyDataSetChanged()
                }
            }

            override fun onItemClick(index: Int) {
                try {
                    // Indices beyond the adapter's rows throw here and are ignored by the catch.
                    val module = selectedAdapter.modules[index]
                    // Only a non-virtual HCS666FRF_X row opens a settings page, and only if its
                    // sub device exists under this gateway; otherwise the rows are rebuilt from
                    // current data.
                    if (module.pCode == ProductModel.HCS666FRF_X.pCode && !module.isVirtual) {
                        val sub = Business.getSubDevice(mid, module.addr)
                        if (sub != null) {
                            // Arguments for the settings page: the gateway MID, the controller's
                            // addr, and a flag marking that it was opened from the weather
                            // station.
                            val b = Bundle()
                            b.putString("MID", mid)
                            b.putInt("addr", module.addr)
                            b.putBoolean("from_weather_station", true)
                            val fragment =
                                HCS666FRF_XSettingsFragment()
                            fragment.arguments = b
                            startFragment(fragment)
                        } else {
                            refreshModules()
                        }
                    }
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }
            }
        }
        // The sort button saves the current list through the same checks as the back dialog's
        // save.
        ClickBinder.bindClick(btnSort) { saveChanges(this) }
    }

    override fun initView() {
        // Registering this fragment as the presenter's view is what lets onParamUpdated be called
        // back.
        presenter = BacklightPresenter()
        presenter.view = this
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSort = requireView().findViewById(R.id.btnSort)
        rvSensor = requireView().findViewById(R.id.rvSensor)
        tvTitle.setText(TextManager.getText(StringKey.DEVICE_EXTERNAL_CONTROLLER))
        // The adapter starts over the modules list. It is registered as this fragment's
        // DragListener below, so onMove and onDragIdle receive the drag events.
        selectedAdapter = ModuleAdapter(requireAppContext(), modules, editable)
        selectedAdapter.editMode = true
        selectedAdapter.notifyDataSetChanged()
        rvSensor.setLayoutManager(LinearLayoutManager(requireAppContext()))
        rvSensor.setAdapter(selectedAdapter)
        val callback = ModuleAdapter.DragSortCallback()
        callback.dragListener = this
        moduleTouchHelper = ModuleAdapter.DragSortTouchHelper(callback)
        // Drag is switched off on the callback here. The only drag start in this class is the
        // startDrag call in onStartDrag.
        moduleTouchHelper.callback.dragEnabled = false
        moduleTouchHelper.attachToRecyclerView(rvSensor)
        // Editable mode 2 shows the save button and lets the list fill its parent. Read-only mode
        // 1 hides the button but keeps its space, and in mode 1 hasChanges always returns false.
        if (editable) {
            btnSort.setVisibility(View.VISIBLE)
            selectedAdapter.updateModules(modules, 2, controllerCount)
            val lp: ViewGroup.LayoutParams = rvSensor.getLayoutParams()
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            rvSensor.setLayoutParams(lp)
        } else {
            btnSort.setVisibility(View.INVISIBLE)
            selectedAdapter.updateModules(modules, 1, controllerCount)
        }
        // updateModules above is given only modules. This call rebuilds the full rows, adding the
        // divider and the saved controllers.
        refreshModules()
    }

    /**
     * Whether the edited controller list differs from the one saved on the sub device.
     */
    fun hasChanges(): Boolean {
        // In read-only mode nothing counts as changed, so back pops without a dialog.
        return if (selectedAdapter.displayMode == 1) {
            false
        } else {
            // Both lists are padded with the same placeholder up to controllerCount before
            // encoding, so empty slots at the end don't count as a change. For example, three
            // linked controllers left as they were compare equal to the stored three.
            val newModules = ArrayList(selectedAdapter.getVisibleModules())
            if (newModules.size < controllerCount) {
                for (i in newModules.size until controllerCount) {
                    newModules.add(
                        i, ModuleBean(mid, 0, 0, 0, 0, "", 0, "333333", "", null)
                    )
                }
            }
            val newParam =
                ModuleBean.getControllerParamByModules(newModules)
            // The stored list read from the sub device. It is empty when there is no sub device,
            // so any real row then counts as a change.
            var originModules = subDevice?.getV2WeatherStationLinkedControllers(true) ?: ArrayList()
            if (originModules.size < controllerCount) {
                for (i in originModules.size until controllerCount) {
                    originModules.add(
                        i, ModuleBean(mid, 0, 0, 0, 0, "", 0, "333333", "", null)
                    )
                }
            }
            val oldParam =
                ModuleBean.getControllerParamByModules(originModules)
            // The result is an equality check on the two encoded params, so changes to fields the
            // encoding leaves out are not detected.
            newParam != oldParam
        }
    }

    override fun finishActivity() {

    }

    private fun refreshModules() {
        // getData runs first so that controllerCount and both devices are current before the rows
        // are padded.
        getData()
        if (modules.size < controllerCount) {
            for (i in modules.size until controllerCount) {
                modules.add(
                    i, ModuleBean(mid, 0, 0, 0, 0, "", 0, "333333", "", null)
                )
            }
        }
        // Example: with controllerCount 9, three linked and two saved controllers, modules is
        // padded to nine rows, the divider sits at index 9 and the saved controllers sit at 10 and
        // 11.
        val alls = ArrayList<ModuleBean>()
        alls.addAll(modules)
        //分隔条
        alls.add(ModuleBean(addr = -1))
        alls.addAll(savedControllers)
        selectedAdapter.setModules(alls)
    }

    override fun onParamsUpdated() {
    }

    override fun refresh() {
    }

    override fun onParamUpdated() {
        // Shows the saved hint, reloads the linked list from the sub device, repeats the onCreate
        // filtering of saved controllers, then rebuilds the rows.
        UtilityHelper.dispatchResult(
            TextManager, StringKey.MODULE_LIST_SAVED_HINT
        )
        modules = subDevice?.getV2WeatherStationLinkedControllers(true) ?: ArrayList()
        savedControllers = ArrayList(Business.getV2WeatherControllers(mid))
        var index = 0
        // Removing at index shifts the next entry into that index, so index-- cancels the
        // increment and the shifted entry is checked too. With [A, B, C] and B linked, B is
        // removed at 1 and C is checked next, also at 1.
        while (index < savedControllers.size) {
            var containsObj = false
            for (b in modules) {
                if (b.addr == savedControllers.get(index).addr && b.port == savedControllers.get(index).port) {
                    containsObj = true
                    break
                }
            }
            if (containsObj) {
                savedControllers.removeAt(index)
                index--
            }
            index++
        }
        refreshModules()
    }

    override fun showName(message: String) {
    }

    override fun updateRecich(status: Int) {
    }

    override fun onMove(srcPosition: Int, targetPosition: Int) {
        // Only the latest positions are recorded here, and the list itself is left alone until
        // onDragIdle applies them.
        this.srcPosition = srcPosition
        this.targetPosition = targetPosition
        val datas = selectedAdapter.modules
        val lastIndex = datas.size - 1
        // A target in the top section becomes the only selected row. A target on the divider or
        // below clears every selection.
        if (targetPosition < controllerCount) {
            if (lastIndex >= 0) {
                for (i in 0..lastIndex) {
                    val device = datas[i]
                    if (i != targetPosition) {
                        if (device.isSelect) {
                            device.isSelect = false
                            // Only rows whose flag flips are redrawn, with the bean passed as the
                            // payload.
                            selectedAdapter.notifyItemChanged(i, device)

                        }
                    }
                    if (i == targetPosition) {
                        if (!device.isSelect) {
                            device.isSelect = true
                            selectedAdapter.notifyItemChanged(i, device)
                        }
                    }
                    if (i == lastIndex) break
                }
            }
        } else {
            if (lastIndex >= 0) {
                for (i in 0..lastIndex) {
                    val device = datas[i]
                    if (i != targetPosition) {
                        if (device.isSelect) {
                            device.isSelect = false
                            selectedAdapter.notifyItemChanged(i, device)
                        }
                    }
                    if (i == lastIndex) break
                }
            }
        }
    }

    /**
     * -1 means no move has been recorded. onDragIdle returns early on it and resets both values
     * after applying a move.
     */
    var srcPosition = -1
    var targetPosition = -1
    override fun onDragIdle() {
        // Applies the last recorded move when dragging stops. The top section keeps
        // controllerCount rows and the divider stays at index controllerCount.
        if (srcPosition == -1 || targetPosition == -1) return
        if (targetPosition != controllerCount) {
            if (targetPosition < controllerCount) {
                // Dragged from below the divider into the top: a first-slot controller always goes
                // to slot 0 whatever the target, and other controllers are never placed in slot 0.
                val module = selectedAdapter.modules[srcPosition]
                if (srcPosition > controllerCount) {
                    if (module.panel?.modelCode == ProductModel.FIRST_SLOT_CONTROLLER.modelCode) {
                        //拖去首位
                        if (selectedAdapter.modules[0].addr == 0) { //防空位
                            // If slot 0 is empty, the dragged row overwrites the placeholder and
                            // is removed from below. The top keeps its size and the lower list
                            // shrinks by one.
                            val list = selectedAdapter.modules
                            list[0] = selectedAdapter.modules[srcPosition]
                            selectedAdapter.modules.removeAt(
                                srcPosition
                            )
                            selectedAdapter.notifyItemMoved(srcPosition, 0)
                            selectedAdapter.notifyItemRemoved(srcPosition)
                        } else {
                            // If slot 0 is taken, the two rows swap, so the old occupant drops to
                            // the dragged row's place below the divider.
                            Collections.swap(
                                selectedAdapter.modules, srcPosition, 0
                            )
                            selectedAdapter.notifyItemMoved(
                                srcPosition,
                                0
                            )
                        }
                    } else {
                        //拖去指定位置
                        if (selectedAdapter.modules[targetPosition].addr == 0) { //防空位

                            // Example: with controllerCount 9 and rows at 10 and 11, dropping row
                            // 11 on placeholder 4 writes it into 4 and removes 11, leaving 11
                            // rows.
                            if (targetPosition != 0) {
                                val list =
                                    selectedAdapter.modules
                                list[targetPosition] =
                                    selectedAdapter.modules.get(srcPosition)
                                selectedAdapter.modules
                                    .removeAt(srcPosition)
                                selectedAdapter.notifyItemMoved(
                                    srcPosition,
                                    targetPosition
                                )
                                selectedAdapter.notifyItemRemoved(srcPosition)
                            }
                        } else {
                            // An occupied target swaps with the dragged row; a target of 0 leaves
                            // everything in place.
                            if (targetPosition != 0) {
                                Collections.swap(
                                    selectedAdapter.modules,
                                    srcPosition,
                                    targetPosition
                                )
                                selectedAdapter.notifyItemMoved(
                                    srcPosition,
                                    targetPosition
                                )
                            }
                        }
                    }
                } else {
                    //上面拖到上面
                    if (module.panel?.modelCode == ProductModel.FIRST_SLOT_CONTROLLER.modelCode) {
                        // Moving inside the top section: the first-slot model swaps into slot 0,
                        // and other rows swap with the target unless the target is 0.
                        Collections.swap(
                            selectedAdapter.modules, srcPosition, 0
                        )
                        selectedAdapter.notifyItemMoved(
                            srcPosition,
                            0
                        )
                    } else {
                        if (targetPosition != 0) {
                            Collections.swap(
                                selectedAdapter.modules,
                                srcPosition,
                                targetPosition
                            )
                            selectedAdapter.notifyItemMoved(
                                srcPosition,
                                targetPosition
                            )
                        }
                    }
                }
            } else {
                // The target is below the divider. A row that is already below simply swaps within
                // the lower list.
                if (srcPosition > controllerCount) {
                    Collections.swap(
                        selectedAdapter.modules,
                        srcPosition,
                        targetPosition
                    )
                    selectedAdapter.notifyItemMoved(
                        srcPosition,
                        targetPosition
                    )
                } else {
                    // A row leaving the top: a placeholder is inserted at the target and swapped
                    // with the source. The source index is below the target, so the insert doesn't
                    // shift it. The dragged row lands at the target, the old target row moves down
                    // one, and the placeholder fills the empty top slot.
                    val module = ModuleBean(addr = 0)
                    selectedAdapter.modules
                        .add(targetPosition, module)
                    selectedAdapter.notifyItemInserted(
                        targetPosition
                    )
                    Collections.swap(
                        selectedAdapter.modules, srcPosition, targetPosition
                    )
                    selectedAdapter.notifyItemMoved(
                        srcPosition,
                        targetPosition
                    )
                }
            }
        } else {
            // Dropped on the divider: this is handled only when nothing is below it, i.e. the size
            // is controllerCount + 1. The row then moves just below the divider and a placeholder
            // takes its slot; if rows exist below, nothing moves.
            if (selectedAdapter.modules.size == controllerCount + 1) {
                val module = ModuleBean(addr = 0)
                selectedAdapter.modules
                    .add(targetPosition + 1, module)
                selectedAdapter.notifyItemInserted(
                    targetPosition + 1
                )
                Collections.swap(
                    selectedAdapter.modules, srcPosition, targetPosition + 1
                )
                selectedAdapter.notifyItemMoved(
                    srcPosition,
                    targetPosition + 1
                )
            }
        }

        // Every selection set by onMove is cleared and the whole list is redrawn. Then both
        // positions reset to -1 for the next drag.
        for (bean in selectedAdapter.modules) {
            bean.isSelect = false
        }
        selectedAdapter.notifyDataSetChanged()
        targetPosition = -1
        srcPosition = -1
    }

    override fun onDragCleared(position: Int) {
        Logger.logError(TAG, "position:$position")
    }

    private fun getData() {
        //主设备
        mainDevice = Business.getMainDevice(mid)
        // If the gateway is missing, the hosting activity is finished and subDevice keeps its
        // earlier value, because the return comes before it is read.
        if (null == mainDevice) {
            val activity: HomGarBaseActivity? = ReactViewUtils.getHomGarActivity(this)
            activity?.finish()
            return
        }
        // Models with a fixed count keep the current controllerCount. Others take controllerNum
        // from the gateway's function JSON; if the JSON is missing, empty or malformed, or has no
        // controllerNum, the previous value stays.
        if (!ProductModel.hasFixedControllerCount(mainDevice!!.modelCode)) {
            if (null != mainDevice) {
                val json: String? = mainDevice!!.function
                if (null != json && json.isNotEmpty()) {
                    try {
                        val property = Gson().fromJson<MainDevice.GatewayProperty>(
                            json,
                            object :
                                TypeToken<MainDevice.GatewayProperty>() {}.type
                        )
                        val controllerNum = property?.controllerNum
                        if (controllerNum != null) controllerCount =
                            controllerNum.toInt()
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        //子设备
        subDevice = Business.getSubDevice(mid, addr)
    }

    override fun onResume() {
        // The rows are rebuilt on every resume, so data changed while the fragment was paused is
        // shown.
        super.onResume()
        refreshModules()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Reads the gateway id, works out whether the list can be edited, loads the devices, and
        // builds both source lists with saved controllers filtered against the linked ones.
        super.onCreate(savedInstanceState)
        //是否处于编辑模式
        mid = requireArguments().getString("MID", "")
        // Without a current home, editable stays false. Otherwise it is true when owner or
        // rightCode equals 1.
        if (Business.mHome != null) editable =
            Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1
        //主设备
        getData()
        //子设备
        modules = subDevice?.getV2WeatherStationLinkedControllers(true) ?: ArrayList()
        savedControllers = ArrayList(Business.getV2WeatherControllers(mid))
        var index = 0
        // Same filtering as in onParamUpdated.
        while (index < savedControllers.size) { // 索引逐个增加
            var containsObj = false
            for (b in modules) {
                if (b.addr == savedControllers.get(index).addr && b.port == savedControllers.get(index).port) {
                    containsObj = true
                    break
                }
            }
            if (containsObj) {
                savedControllers.removeAt(index)
                index--;
            }
            index++
        }
    }


    /**
     * EventBus subscriber. For messages that match the msg/multi mode, UPDATE_HOME_FRAGMENT only
     * reloads the devices and count, without rebuilding the rows.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (matchesMode(msg, "msg", "multi")) {
            when (msg.action) {
                Action.UPDATE_HOME_FRAGMENT -> getData()
                else -> {}
            }
        } else {
            when (msg.action) {
                // For this gateway only, the modules in data2 are appended to modules and the rows
                // are rebuilt.
                Action.UPDATE_LINKED_LCD -> {
                    val iotId1 = msg.data1 as? String
                    if (mid == iotId1) {
                        val newModules = msg.data2 as ArrayList<ModuleBean>
                        modules.addAll(newModules)
                        refreshModules()
                    }
                }
                else -> {}
            }
        }
    }

    companion object {
        @JvmStatic
        fun saveChanges(fragment: HIS019WRF_V3ControllerListFragment) {
            if (!fragment.editable) return
            if (fragment.mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(
                    TextManager, StringKey.GATEWAY_DISABLE_HINT
                )
                return
            }
            if (!fragment.hasChanges()) {
                UtilityHelper.dispatchResult(
                    TextManager, StringKey.MODULE_LIST_SAVED_HINT
                )
                return
            }
            val newModules =
                ArrayList<LinkedController>()
            val modules1 = ArrayList(fragment.selectedAdapter.getVisibleModules())
            for (i in modules1.indices) {
                val module = modules1[i]
                // Rows with addr 1 are left out of the saved list; virtual rows keep their flag on
                // the LinkedController.
                if (module.addr == 1) continue
                val linkedController =
                    LinkedController(module.addr, module.port)
                if (module.isVirtual) {
                    linkedController.isVirtual = true
                }
                newModules.add(linkedController)
            }
            // Nothing is sent without a sub device. The copy carries the new param, which is sent
            // with the home hid and the gateway iotId (empty strings when missing), along with the
            // original sub device.
            fragment.subDevice?.also {
                val param1 = LinkedController.getParamByLinkedControllers(newModules)
                val newDevice = it.copy()
                newDevice.weatherSensorLinkedControllersParam=param1

                Logger.logError(fragment.TAG, "param:" + newDevice.param)
                fragment.presenter.updateSubDeviceParam(
                    Business.mHome?.hid ?: "",
                    fragment.mainDevice?.iotId ?: "",
                    newDevice.param,
                    it
                )
            }
        }
    }
}
