/*
 * Shows which controllers are linked to the weather-station sub device (address 1) of the gateway
 * identified by mid, and lets a user with edit rights change and save those links. getData loads
 * the gateway, its controller slot count and the sub device. refreshAdapter then builds one list:
 * the linked slots padded to controllerNum, a separator row, and the gateway's controllers that
 * are not yet linked. Drag callbacks (onMove, then applyMove) and the unlink action change that
 * list in place. The sort button compares it with the stored links via hasUnsavedChanges and hands
 * the new parameter to the presenter; onDataLoaded shows the saved hint and rebuilds the list.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.LinkedController
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import app.ui.adapter.ModuleAdapter
import text.StringKey
import app.text.TextManager
import app.text.Logger
import app.dialog.MiscUtils
import common.ToastHolder
import common.ActivityUtils
import product.ProductCodes
import app.device.mvp.SettingsView
import app.device.SettingsPresenter
import org.greenrobot.eventbus.Subscribe
import app.ui.ClickBinder
import java.util.Collections

class HWS019WRF_V2ControllerListFragment : BaseMvpFragment<SettingsPresenter>(),
    SettingsView,
    ModuleAdapter.TouchCallback.DragListener {

    /**
     * Looked up again on every getData call; if it is missing, the hosting activity is finished.
     */
    private var mainDevice: MainDevice? = null
    /**
     * The weather-station sub device at subAddr; it is the stored source that edits are compared
     * against.
     */
    private var subDevice: SubDevice? = null

    private lateinit var tvTitle: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var btnSort: ImageButton
    private lateinit var rvSensor: RecyclerView

    private lateinit var selectedAdapter: ModuleAdapter
    private lateinit var moduleTouchHelper: ModuleAdapter.ModuleTouchHelper

    /**
     * Gateway id read from the "MID" argument in onCreate; it stays empty until then.
     */
    private var mid: String = ""
    private var subAddr: Int = 1
    /**
     * True when the current home's owner or rightCode equals 1; it decides the adapter mode (2
     * editable, 1 read-only) and whether the sort/save button is shown.
     */
    private var canEdit: Boolean = false

    /**
     * Linked controllers, padded by refreshAdapter with addr-0 placeholders up to controllerNum
     * entries.
     */
    private var modules: ArrayList<ModuleBean> = ArrayList()
    /**
     * The gateway's controllers whose addr and port match no entry in modules, so none of them
     * appears twice in the list.
     */
    private var availableModules: ArrayList<ModuleBean> = ArrayList()

    /**
     * Number of linked slots, and also the index of the separator row in the adapter list. It
     * stays 9 unless the gateway property JSON supplies another value.
     */
    private var controllerNum: Int = 9
    /**
     * Both drag indices are -1 when no drag is pending; onMove sets them and applyMove resets
     * them.
     */
    private var dragFrom: Int = -1
    private var mTargetPosition: Int = -1

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Key code 4 is the Android back key; when there are unsaved edits, the user must confirm
        // discarding them before the fragment is popped.
        if (keyCode == 4) {
            if (hasUnsavedChanges()) {
                val builder = HintDialog.DialogBuilder(requireFragmentContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                    Unit
                }
                val dialog2 = builder.create()
                dialog2.show()
            } else {
                popBackStack()
            }
            // Returning true consumes the back key so the host does not pop the fragment a second
            // time.
            return true
        }
        return false
    }

    override fun onPositionSelected(position: Int) {
        val tag = logTag
        val message = "position:" + position
        Logger.logError(tag, message)
    }

    @Subscribe
    fun dealMsg(msg: EventMsg) {
        // A "multi" message only triggers a reload; any other message is checked for a
        // linked-controller update that targets this gateway.
        if (msg.msg == "multi") {
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                getData()
            }
        } else if (msg.action == Action.UPDATE_LINKED_LCD) {
            val targetMid = msg.data1 as? String
            if (mid == targetMid) {
                @Suppress("UNCHECKED_CAST")
                val newModules = msg.data2 as ArrayList<ModuleBean>
                // The incoming modules are appended after the current linked entries, and
                // refreshAdapter then rebuilds the displayed list.
                modules.addAll(newModules)

                refreshAdapter()
            }
        }
    }

    /**
     * Applies the last drag recorded by onMove to the adapter list, which holds linked slots
     * 0..controllerNum-1, the separator at controllerNum, and available controllers after it.
     */
    override fun applyMove() {
        val from = dragFrom
        if (from == -1) return
        val to = mTargetPosition
        if (to == -1) return

        // Positions below controllerNum are linked slots; controllerNum is the separator row.
        val adapter = selectedAdapter
        // Dropping on the separator only unlinks when nothing is listed after the separator. With
        // controllerNum 9 and 10 rows, a placeholder is inserted at 10, then swapped with the
        // dragged item, so the item lands after the separator and the placeholder fills its old
        // slot.
        if (to == controllerNum) {
            if (adapter.modules.size == controllerNum + 1) {
                val placeholder = ModuleBean(addr = 0)
                adapter.modules.add(to + 1, placeholder)
                adapter.notifyItemInserted(to + 1)
                Collections.swap(adapter.modules, from, to + 1)
                adapter.notifyItemMoved(from, to + 1)
            }
        } else if (to < controllerNum) {
            // The item comes from the available section into a linked slot.
            if (from > controllerNum) {
                val existing = adapter.modules[to]
                // An empty slot (addr 0) is overwritten and the source row is removed, so the list
                // shrinks by one. An occupied slot is swapped instead, which sends the old
                // controller to the dragged item's place in the available section.
                if (existing.addr == 0) {
                    adapter.modules[to] = adapter.modules[from]
                    adapter.modules.removeAt(from)
                    adapter.notifyItemMoved(from, to)
                    adapter.notifyItemRemoved(from)
                } else {
                    Collections.swap(adapter.modules, from, to)
                    adapter.notifyItemMoved(from, to)
                }
            } else {
                Collections.swap(adapter.modules, from, to)
                adapter.notifyItemMoved(from, to)
            }
        } else {
            // Moves inside the available section are plain swaps. A linked item dragged below the
            // separator gets a placeholder inserted at the target first. Because from is lower
            // than to, the insert does not shift from, and the swap leaves the placeholder in the
            // vacated slot.
            if (from > controllerNum) {
                Collections.swap(adapter.modules, from, to)
                adapter.notifyItemMoved(from, to)
            } else {
                val placeholder = ModuleBean(addr = 0)
                adapter.modules.add(to, placeholder)
                adapter.notifyItemInserted(to)
                Collections.swap(adapter.modules, from, to)
                adapter.notifyItemMoved(from, to)
            }
        }

        // The target highlight set by onMove is cleared and the whole list is redrawn, since the
        // steps above may have inserted or removed rows.
        for (item in adapter.modules) {
            item.isSelect = false
        }
        adapter.notifyDataSetChanged()
        dragFrom = -1
        mTargetPosition = -1
    }

    override fun loadDataPlaceholder() {
    }

    /**
     * Shows the saved hint. It then reloads the linked controllers from the sub device and
     * rebuilds the available list before redrawing.
     */
    override fun onDataLoaded() {
        val message = TextManager.TextLookup.getText(StringKey.MODULE_LIST_SAVED_HINT)
        // A toast is only shown while at least one activity is counted and the text is not empty.
        // Any earlier toast is cancelled, and the new one is short and centred (gravity 17).
        if (HomgarApp.AppState.getInstance().activityCount > 0 && message.length > 0) {
            ToastHolder.toast?.cancel()
            val toast = Toast.makeText(HomgarApp.AppContextHolder.getContext(), message, 0)
            ToastHolder.toast = toast
            toast?.setGravity(17, 0, 0)
            ToastHolder.toast?.show()
        }

        modules = subDevice?.getV2WeatherStationLinkedControllers(true) ?: ArrayList()

        availableModules = ArrayList(Business.getV2WeatherControllers(mid))
        // i only advances when nothing is removed, because removeAt shifts the next entry into
        // index i. With entries A, B, C and B linked, B is removed at i=1, C moves to 1, and C is
        // checked next.
        var i = 0
        while (i < availableModules.size) {
            val isUsed = modules.any { module ->
                module.addr == availableModules[i].addr && module.port == availableModules[i].port
            }
            if (isUsed) {
                availableModules.removeAt(i)
            } else {
                i++
            }
        }
        refreshAdapter()
    }

    /**
     * Records the drag endpoints for applyMove and highlights the target row only when it is a
     * linked slot (index below controllerNum). Every other selected row is cleared.
     */
    override fun onMove(from: Int, to: Int) {
        dragFrom = from
        mTargetPosition = to

        val adapter = selectedAdapter
        val items = adapter.modules
        val lastIndex = items.size - 1

        // An empty list has nothing to highlight; without this check, items[0] would throw.
        if (lastIndex < 0) return

        var index = 0
        while (true) {
            val item = items[index]
            // Each row change is notified with the item as payload, so only the rows whose
            // selection flips are rebound.
            if (index != to && item.isSelect) {
                item.isSelect = false
                adapter.notifyItemChanged(index, item)
            }
            if (to < controllerNum && index == to && !item.isSelect) {
                item.isSelect = true
                adapter.notifyItemChanged(index, item)
            }
            if (index == lastIndex) return
            index++
        }
    }

    override fun onProgress(progress: Int) {
    }

    override fun onMessage(message: String) {
    }

    override fun onReload() {
    }

    override fun onEmptyData() {
    }

    override fun onRefresh() {
    }

    override fun getLayoutId(): Int = R.layout.fragment_v2_module_list

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Rebuilds the list on every resume so that changes made in another screen are shown.
     */
    override fun onResume() {
        super.onResume()
        refreshAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // getData needs mid, so it must be read before any device lookup.
        mid = requireArguments().getString("MID", "")
        val home = Business.mHome
        // Edit rights need a loaded home whose owner or rightCode equals 1; without a home, the
        // screen is read-only.
        canEdit = home != null && (home.owner == 1 || home.rightCode == 1)

        getData()

        modules = subDevice?.getV2WeatherStationLinkedControllers(true) ?: ArrayList()

        availableModules = ArrayList(Business.getV2WeatherControllers(mid))
        var i = 0
        while (i < availableModules.size) {
            val isUsed = modules.any { module ->
                module.addr == availableModules[i].addr && module.port == availableModules[i].port
            }
            if (isUsed) {
                availableModules.removeAt(i)
            } else {
                i++
            }
        }
    }

    /**
     * The presenter is created and bound here, before any save in initListeners can call
     * requirePresenter.
     */
    override fun initViews() {
        mPresenter = SettingsPresenter()
        requirePresenter().view = this

        val root = requireView()

        tvTitle = root.findViewById(R.id.tvTitle)
        btnBack = root.findViewById(R.id.btnBack)
        btnSort = root.findViewById(R.id.btnSort)
        rvSensor = root.findViewById(R.id.rvSensor)

        tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_EXTERNAL_CONTROLLER)

        // The adapter starts with modules only; refreshAdapter at the end of this method replaces
        // that list with the full display list, including the separator.
        selectedAdapter = ModuleAdapter(requireFragmentContext(), modules, canEdit)
        selectedAdapter.isControllerList = true
        selectedAdapter.notifyDataSetChanged()

        rvSensor.layoutManager = LinearLayoutManager(requireFragmentContext())
        rvSensor.adapter = selectedAdapter

        val touchCallback = ModuleAdapter.TouchCallback()
        touchCallback.dragListener = this
        moduleTouchHelper = ModuleAdapter.ModuleTouchHelper(touchCallback)
        // Long-press drag is turned off; drags start only through the adapter's onStartDrag
        // callback.
        moduleTouchHelper.callback.longPressDragEnabled = false
        moduleTouchHelper.attachToRecyclerView(rvSensor)

        if (canEdit) {
            btnSort.visibility = View.VISIBLE
            // Mode 2 makes the list editable, and hasUnsavedChanges treats mode 1 as never
            // changed. In the editable case the list is sized to fill its parent (-1 width and
            // height).
            selectedAdapter.setModules(modules, 2, controllerNum)
            val layoutParams = rvSensor.getLayoutParams()
            layoutParams.height = -1
            layoutParams.width = -1
            rvSensor.setLayoutParams(layoutParams)
        } else {
            btnSort.visibility = View.INVISIBLE
            selectedAdapter.setModules(modules, 1, controllerNum)
        }

        refreshAdapter()
    }

    override fun initListeners() {
        // The back button repeats the discard check used for the hardware back key.
        ClickBinder.bindClick(btnBack) {
            if (hasUnsavedChanges()) {
                val builder = HintDialog.DialogBuilder(requireFragmentContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                    Unit
                }
                val dialog = builder.create()
                dialog.show()
            } else {
                popBackStack()
            }
            Unit
        }
        selectedAdapter.actionListener = object : ModuleAdapter.ActionListener {
            override fun onStartDrag(holder: ModuleAdapter.ViewHolder) {
                moduleTouchHelper.startDrag(holder)
            }

            // Only non-virtual controllers with the HCS666FRF_X product code open a settings
            // screen. If the sub device no longer exists, the list is refreshed instead. A
            // position that no longer exists in the list is caught and only printed.
            override fun onItemClick(position: Int) {
                try {
                    val module = selectedAdapter.modules[position]
                    if (module.pCode != ProductCodes.HCS666FRF_X.code || module.isVirtual) {
                        return
                    }

                    val station = Business.getSubDevice(mid, module.addr)
                    if (station != null) {
                        val bundle = Bundle()
                        bundle.putString("MID", mid)
                        bundle.putInt("addr", module.addr)
                        bundle.putBoolean("from_weather_station", true)

                        val fragment = HCS666FRF_XSettingsFragment()
                        fragment.arguments = bundle
                        startFragment(fragment)
                    } else {
                        refreshAdapter()
                    }
                } catch (error: IndexOutOfBoundsException) {
                    error.printStackTrace()
                }
            }

            override fun onUnlink(position: Int) {
                // Unlinking needs an enabled gateway (enabled == 1); otherwise the same
                // gateway-disabled toast as on save is shown.
                if (mainDevice?.enabled != 1) {
                    val message = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.AppState.getInstance().activityCount > 0 && message.length > 0) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.AppContextHolder.getContext(), message, 0)
                        ToastHolder.toast = toast
                        toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return
                }

                // A placeholder is inserted just after the separator and swapped with the unlinked
                // item. With controllerNum 9 and position 2, the placeholder goes to 10, the swap
                // puts the item at 10 and leaves the placeholder in slot 2.
                if (modules.size > position && position >= 0) {
                    val placeholder = ModuleBean(addr = 0)
                    selectedAdapter.modules.add(controllerNum + 1, placeholder)
                    Collections.swap(selectedAdapter.modules, position, controllerNum + 1)
                    selectedAdapter.notifyDataSetChanged()
                }
            }
        }

        ClickBinder.bindClick(btnSort) {
            if (!canEdit) return@bindClick

            if (mainDevice?.enabled != 1) {
                val message = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.AppState.getInstance().activityCount > 0 && message.length > 0) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.AppContextHolder.getContext(), message, 0)
                    ToastHolder.toast = toast
                    toast?.setGravity(17, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bindClick
            }

            // Nothing is sent when the list matches the stored links; the user only sees the saved
            // hint.
            if (hasUnsavedChanges()) {
                val linkedControllers = ArrayList<LinkedController>()
                val currentModules = selectedAdapter.getSelectedModules()
                for (module in ArrayList(currentModules)) {
                    // Entries whose addr is 1, the same value as subAddr, are left out of the
                    // saved list. Virtual entries keep their virtual flag.
                    if (module.addr != 1) {
                        val linked = LinkedController(module.addr, module.port)
                        if (module.isVirtual) {
                            linked.isVirtual = true
                        }
                        linkedControllers.add(linked)
                    }
                }

                val sourceDevice = subDevice
                if (sourceDevice != null) {
                    val param = LinkedController.getParamByLinkedControllers(linkedControllers)
                    // The new parameter is written to a copy, so subDevice keeps the stored links
                    // that hasUnsavedChanges compares against. The original device is passed to
                    // the presenter together with the copy's param.
                    val copiedDevice = sourceDevice.copy()
                    copiedDevice.setWeatherSensorLinkedControllersParam(param)

                    val param2 = logTag
                    val param3 = "param:" + copiedDevice.param
                    Logger.logError(param2, param3)

                    // An empty home id or gateway iotId is passed when either one is missing.
                    requirePresenter().updateLinkedControllers(
                        Business.mHome?.HID ?: "",
                        mainDevice?.iotId ?: "",
                        copiedDevice.param,
                        sourceDevice
                    )
                }
            } else {
                val message = TextManager.TextLookup.getText(StringKey.MODULE_LIST_SAVED_HINT)
                if (HomgarApp.AppState.getInstance().activityCount > 0 && message.length > 0) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.AppContextHolder.getContext(), message, 0)
                    ToastHolder.toast = toast
                    toast?.setGravity(17, 0, 0)
                    ToastHolder.toast?.show()
                }
            }
            Unit
        }
    }

    /**
     * Must run after mid is set. Callers read mainDevice, controllerNum and subDevice only after
     * it returns.
     */
    fun getData() {
        mainDevice = Business.getMainDevice(mid)

        val currentMainDevice = mainDevice
        if (currentMainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }

        // Models with a fixed controller count skip the property JSON, so controllerNum keeps its
        // current value.
        val propertyJson = if (ProductCodes.hasFixedControllerNum(currentMainDevice.modelCode)) {
            null
        } else {
            currentMainDevice.property
        }

        if (!propertyJson.isNullOrEmpty()) {
            try {
                val property = Gson().fromJson<MainDevice.GatewayProperty>(
                    propertyJson,
                    object : TypeToken<MainDevice.GatewayProperty>() {}.type
                )
                // A property without controllerNum, or malformed JSON (caught below), keeps the
                // previous count instead of resetting it.
                controllerNum = property?.controllerNum ?: controllerNum
            } catch (error: JsonSyntaxException) {
                error.printStackTrace()
            }
        }

        subDevice = Business.getSubDevice(mid, subAddr)
    }

    /**
     * Compares controller parameters instead of the lists themselves. Both sides are padded with
     * empty modules to controllerNum first, so trailing empty slots do not count as a change. With
     * 3 stored links, the same 3 on screen and controllerNum 9, both sides become 9 entries and
     * compare equal.
     */
    fun hasUnsavedChanges(): Boolean {
        val adapter = selectedAdapter
        if (adapter.mode == 1) {
            return false
        }

        val currentModules = ArrayList(adapter.getSelectedModules())
        val paddedModules = currentModules.size
        if (paddedModules < controllerNum) {
            for (i in paddedModules until controllerNum) {
                currentModules.add(i, ModuleBean(mid, 0, 0, name = "", extra = null))
            }
        }

        val newControllerParam = ModuleBean.getControllerParamByModules(currentModules)
        val existingModules =
            subDevice?.getV2WeatherStationLinkedControllers(true) ?: ArrayList()

        val paddedExistingModules = existingModules.size
        if (paddedExistingModules < controllerNum) {
            for (i in paddedExistingModules until controllerNum) {
                existingModules.add(i, ModuleBean(mid, 0, 0, name = "", extra = null))
            }
        }

        val oldControllerParam = ModuleBean.getControllerParamByModules(existingModules)
        return newControllerParam != oldControllerParam
    }

    /**
     * Each call reloads the device data. The result always has the separator at index
     * controllerNum, which applyMove and onUnlink rely on.
     */
    fun refreshAdapter() {
        getData()

        // With controllerNum 9, 3 linked and 2 available controllers, padding adds 6 placeholders,
        // giving 9 + 1 separator + 2 = 12 rows.
        if (modules.size < controllerNum) {
            for (i in modules.size until controllerNum) {
                modules.add(i, ModuleBean(mid, 0, 0, name = "", extra = null))
            }
        }

        val displayModules = ArrayList<ModuleBean>()
        displayModules.addAll(modules)
        // The addr -1 entry is the separator row between linked slots and available controllers.
        displayModules.add(ModuleBean(addr = -1))
        displayModules.addAll(availableModules)

        selectedAdapter.modules = displayModules
        selectedAdapter.notifyDataSetChanged()
    }
}
