/*
 * Shows the controllers linked to a weather-station sub device as a drag-sortable list and lets
 * users with edit rights change and save that list. onCreate and getData load the gateway, the
 * slot count and the sub device from Business, then split the controllers into linked ones
 * (modules) and the rest (allControllers). refreshModuleList builds the shown list: moduleCount
 * slots, a divider row with addr -1, then the unlinked controllers. Empty slots are ModuleBean
 * rows with addr 0, and the drag callbacks use index moduleCount as the divider. hasUnsavedChanges
 * compares the shown list with the stored one, and saveModules sends the new parameter through the
 * presenter.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2

import app.activity.ReactViewUtils
import app.ui.adapter.ModuleAdapter
import app.ui.adapter.UtilityHelper.dispatchResult
import app.ui.adapter.matchesMode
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
import app.device.BacklightPresenter
import app.dialog.MiscUtils
import org.greenrobot.eventbus.Subscribe
import java.util.Collections
import app.device.mvp.BacklightContract
import app.text.Logger
import text.StringKey
import app.text.StringResources
import app.ui.bind

/**
 * Acts as the presenter's view, and its onParamUpdated callback reloads the lists. It is also the
 * drag listener for the adapter's touch helper, so onMove and onDragIdle receive every drag step.
 */
class HWS019WRF_V2ControllerListFragment(

) : BaseMvpFragment<BacklightPresenter>(), BacklightContract, ModuleAdapter.DragSortCallback.DragListener {

    /**
     * Refreshed by getData on each reload; saveModules and onDeleteClick refuse to act unless its
     * enabled flag is 1.
     */
    var mainDevice: MainDevice? = null

    /**
     * Sub device at subAddr under mid. It is the stored state that hasUnsavedChanges compares
     * against, and the base that saveModules copies before writing.
     */
    var subDevice: SubDevice? = null

    private lateinit var titleView: TextView

    private lateinit var backButton: ImageButton

    private lateinit var sortButton: ImageButton

    private lateinit var sensorList: RecyclerView

    /**
     * Built in initView with modules and canEdit. Its modules list is then replaced by
     * refreshModuleList and rearranged in place by the drag and delete handlers.
     */
    private lateinit var selectedAdapter: ModuleAdapter

    private lateinit var moduleTouchHelper: ModuleAdapter.DragSortTouchHelper


    /**
     * Set in onCreate from the home's owner or rightCode. It chooses the adapter's display mode
     * and the sort button's visibility, and it gates saveModules.
     */
    private var canEdit = false

    /**
     * Number of slot rows. It is also the divider's index in the shown list. It stays 9 unless
     * getData reads a controllerNum from the gateway's function JSON.
     */
    private var moduleCount = 9

    /**
     * fromPosition and toPosition hold the last drag step reported to onMove. A value of -1 means
     * no move is pending, so onDragIdle does nothing.
     */
    private var fromPosition = -1

    private var toPosition = -1


    private var mid = ""
    /**
     * Address used to look up subDevice. saveModules leaves out visible modules that carry this
     * same address value, 1.
     */
    private var subAddr = 1
    /**
     * Linked controllers. refreshModuleList pads this list to moduleCount with empty rows, and the
     * padding stays in this list.
     */
    private var modules = ArrayList<ModuleBean>()

    /**
     * Controllers of this mid that match no linked entry by both addr and port. They appear below
     * the divider.
     */
    private var allControllers = ArrayList<ModuleBean>()

    override fun getLayoutId2(): Int {
        return R.layout.fragment_v2_module_list
    }

    override fun showMessage(message: String?) {
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }

    override fun finishActivity() {
    }

    override fun showName(str: String) {
    }

    override fun onParamsUpdated() {
    }

    override fun refresh() {
    }


    override fun updateRecich(count: Int) {
    }


    /**
     * Consumes only the back key, returning true, so the host does not also handle it. Any other
     * key returns false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {


            if (!hasUnsavedChanges()) {
                popBackStack()

            } else {
                val dialogBuilder = HintDialog.DialogBuilder(
                    appContext
                )
                MiscUtils.showHintDialog(
                    StringResources,
                    StringKey.SAVE_HINT,
                    dialogBuilder
                )


                // Discard closes the dialog and leaves without saving.
                dialogBuilder.setCancelListener(
                    StringResources.getText(StringKey.BUTTON_DISCARD_TEXT),
                    { dialog: HintDialog ->
                        dialog.dismiss()
                        popBackStack()
                    })

                // `this` here is the fragment, not the dialog. The dialog stays open while the
                // save request goes out.
                dialogBuilder.setConfirmListener(
                    StringResources.getText(StringKey.BUTTON_SAVE_TEXT),
                    { dialog: HintDialog ->
                        saveModules(this)

                    })


                dialogBuilder.fitHintGravity(false).show()
            }
            return true
        }
        return false
    }

    override fun initView() {


        presenter = BacklightPresenter()
        presenter.view = this
        titleView = requireView().findViewById(R.id.tvTitle)
        backButton = requireView().findViewById(R.id.btnBack)
        sortButton = requireView().findViewById(R.id.btnSort)
        sensorList = requireView().findViewById(R.id.rvSensor)
        titleView.text = StringResources.getText(StringKey.DEVICE_EXTERNAL_CONTROLLER)
        // The adapter starts with the modules list loaded in onCreate. refreshModuleList at the
        // end of this method then swaps in the combined slots, divider and unlinked list.
        selectedAdapter = ModuleAdapter(
            appContext,
            modules,
            canEdit
        )
        selectedAdapter.editMode = true
        selectedAdapter.notifyDataSetChanged()
        sensorList.layoutManager = LinearLayoutManager(appContext)
        sensorList.adapter = selectedAdapter


        val dragSortCallback = ModuleAdapter.DragSortCallback()
        dragSortCallback.dragListener = this@HWS019WRF_V2ControllerListFragment
        moduleTouchHelper = ModuleAdapter.DragSortTouchHelper(dragSortCallback)

        // With dragging switched off on the callback, drags shown in this file begin through
        // onStartDrag calling startDrag.
        moduleTouchHelper.callback.dragEnabled = false


        moduleTouchHelper.attachToRecyclerView(sensorList)


        // Editors get display mode 2, a full-size list and the sort button, which is bound to
        // saveModules in initData. Everyone else gets mode 1 and no button.
        if (canEdit) {
            sortButton.visibility = View.VISIBLE

            selectedAdapter.updateModules(
                modules,
                2,
                moduleCount
            )

            val params = sensorList.layoutParams
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            sensorList.layoutParams = params
        } else {
            sortButton.visibility = View.INVISIBLE
            selectedAdapter.updateModules(
                modules,
                1,
                moduleCount
            )
        }

        refreshModuleList()
    }


    override fun onResume() {
        super.onResume()
        // Reloads from Business each time the fragment resumes, which replaces the adapter's rows
        // with the fragment's own lists.
        refreshModuleList()
    }

    /**
     * Works on the passed fragment, which is always the caller itself in this file. It checks edit
     * rights, then that the gateway is enabled, then that something changed; the first check that
     * fails stops the save, and the last two show a hint.
     */
    fun saveModules(fragment: HWS019WRF_V2ControllerListFragment) {
        if (fragment.canEdit) {
            if (fragment.mainDevice?.enabled != 1) {
                dispatchResult(
                    StringResources,
                    StringKey.GATEWAY_DISABLE_HINT
                )
                return
            }

            if (!fragment.hasUnsavedChanges()) {
                dispatchResult(
                    StringResources,
                    StringKey.MODULE_LIST_SAVED_HINT
                )
                return
            }
            val linkedControllers = ArrayList<LinkedController>()

            // Reads the rows the adapter currently shows, so the saved order is the order left by
            // the drag and delete handlers.
            val beans = fragment.selectedAdapter.getVisibleModules().clone() as ArrayList<ModuleBean>
            for (moduleBean in beans) {
                if (moduleBean.addr == 1) continue

                val controller = LinkedController(
                    moduleBean.addr, moduleBean.port
                )
                if (moduleBean.isVirtual) controller.isVirtual = true
                linkedControllers.add(controller)
            }


            // If there is no sub device, the method returns without a message, after the
            // controller list has already been built.
            val originalDevice = fragment.subDevice ?: return

            val param = LinkedController.getParamByLinkedControllers(linkedControllers)

            // The new parameter is set on a copy. The unchanged original is passed along to the
            // presenter next to the new param string.
            val subDevice = originalDevice.copy()



            subDevice.weatherSensorLinkedControllersParam = param
            Logger.logError(fragment.logTag, "param:" + subDevice.param)

            fragment.presenter.updateSubDeviceParam(
                Business.mHome?.hid ?: "",
                fragment.mainDevice?.iotId ?: "",
                subDevice.param, originalDevice
            )
        }
    }

    /**
     * Only two cases do anything. A "multi" message with UPDATE_HOME_FRAGMENT reloads the device
     * data. An UPDATE_LINKED_LCD message whose data1 equals mid appends data2's modules and
     * rebuilds the list.
     */
    @Subscribe fun dealMsg(msg: EventMsg) {
        if (msg.matchesMode("msg", "multi")) {
            if (msg.action === Action.UPDATE_HOME_FRAGMENT) getData()
        } else if (msg.action === Action.UPDATE_LINKED_LCD) if (mid == msg.data1 as? String) {
            val temp = msg.data2 as ArrayList<ModuleBean>
            modules.addAll(temp)
            refreshModuleList()
        }
    }

    override fun initData() {
        // Follows the same flow as the back key in onKeyDown, with the dialog actions handed to
        // separate listener objects.
        backButton.bind {
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else {
                val dialogBuilder = HintDialog.DialogBuilder(
                    appContext
                )
                MiscUtils.showHintDialog(
                    StringResources,
                    StringKey.SAVE_HINT,
                    dialogBuilder
                )


                dialogBuilder.setCancelListener(
                    StringResources
                        .getText(StringKey.BUTTON_DISCARD_TEXT),
                    PopBackControllerListAction(this)
                )

                dialogBuilder.setConfirmListener(
                    StringResources
                        .getText(StringKey.BUTTON_SAVE_TEXT),
                    ControllerListRefreshAction(this)
                )


                dialogBuilder.fitHintGravity(false).show()
            }
        }



        selectedAdapter.listener = object : ModuleAdapter.OnModuleClickListener {
            override fun onStartDrag(holder: ModuleAdapter.SensorViewHolder) {
                moduleTouchHelper.startDrag(holder)
            }


            // Turns a slot into an empty row. A blank is inserted just after the divider and then
            // swapped with the deleted row. For example, with moduleCount 9, deleting row 3 puts
            // the blank at 10, and the swap leaves slot 3 empty and moves its controller to row
            // 10, the top of the unlinked section.
            override fun onDeleteClick(position: Int) {
                if (mainDevice?.enabled != 1) {
                    dispatchResult(
                        StringResources,
                        StringKey.GATEWAY_DISABLE_HINT
                    )
                    return
                }
                // The bounds check uses the fragment's modules list, which after padding has
                // moduleCount entries, so only slot rows can be deleted.
                if (modules.size <= position) return

                if (0 > position) return

                val controller = ModuleBean(addr = 0)
                selectedAdapter.modules.add(moduleCount + 1, controller)

                Collections.swap(
                    selectedAdapter.modules,
                    position,
                    moduleCount + 1
                )
                selectedAdapter.notifyDataSetChanged()

            }

            override fun onItemClick(position: Int) {
                try {
                    // The row is read from the adapter's list, which holds the slots, the divider
                    // and the unlinked controllers in the order shown.
                    val controller = selectedAdapter.modules[position]

                    // Only non-virtual rows whose pCode is the weather controller's open settings.
                    // If the sub device for that addr is gone, the list is rebuilt instead.
                    if (controller.pCode == ProductModel.WEATHER_CONTROLLER.pCode && !controller.isVirtual) {
                        if (Business.getSubDevice(
                                mid,
                                controller.addr
                            ) != null
                        ) {
                            val bundle = Bundle()

                            bundle.putString("MID", mid)

                            bundle.putInt("addr", controller.addr)

                            bundle.putBoolean("from_weather_station", true)

                            startFragment(
                                HCS666FRF_XSettingsFragment().apply {
                                    arguments = bundle
                                }
                            )
                        } else refreshModuleList()
                    }
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }

            }
        }

        sortButton.bind {
            saveModules(this)
        }
    }

    override fun onDragCleared(position: Int) {
        Logger.logError(logTag, "position:$position")
    }

    /**
     * Highlights only the hovered row when it is a slot, clearing every other highlight. When the
     * target is the divider or below it, all highlights are cleared. Only rows whose flag actually
     * changes are redrawn.
     */
    override fun onMove(fromPosition: Int, toPosition: Int) {
        this.fromPosition = fromPosition
        this.toPosition = toPosition


        if (toPosition < moduleCount) {
            for (i in selectedAdapter.modules.indices) {
                val moduleBean = selectedAdapter.modules[i]
                if (i != toPosition && moduleBean.isSelect) {
                    moduleBean.isSelect = false
                    selectedAdapter.notifyItemChanged(i, moduleBean)
                }
                if (i == toPosition && !moduleBean.isSelect) {
                    moduleBean.isSelect = true
                    selectedAdapter.notifyItemChanged(i, moduleBean)
                }
            }
        } else {
            for (i in selectedAdapter.modules.indices) {
                val moduleBean = selectedAdapter.modules[i]
                if (i != toPosition && moduleBean.isSelect) {
                    moduleBean.isSelect = false
                    selectedAdapter.notifyItemChanged(i, moduleBean)
                }
            }
        }
    }


    /**
     * Applies the recorded drag to the adapter's list once it settles, branching on where the drop
     * landed relative to the divider at index moduleCount. Every branch ends with all highlights
     * cleared, a full redraw and the positions reset to -1.
     */
    override fun onDragIdle() {
        if (fromPosition == -1 || toPosition == -1) return


        if (toPosition != moduleCount) {
            if (toPosition < moduleCount) {
                // A controller dragged from below the divider onto an empty slot takes that slot,
                // and its old row is removed. Dropped onto an occupied slot, the two rows swap, so
                // the slot's controller moves below the divider.
                if (fromPosition > moduleCount) {
                    if (selectedAdapter.modules[toPosition].addr == 0) {
                        selectedAdapter.modules[toPosition] =
                            selectedAdapter.modules[fromPosition]
                        selectedAdapter.modules.removeAt(fromPosition)

                        selectedAdapter.notifyItemMoved(fromPosition, toPosition)
                        selectedAdapter.notifyItemRemoved(fromPosition)
                    } else {
                        Collections.swap(
                            selectedAdapter.modules,
                            fromPosition,
                            toPosition
                        )
                        selectedAdapter.notifyItemMoved(fromPosition, toPosition)
                    }
                } else {
                    Collections.swap(
                        selectedAdapter.modules,
                        fromPosition,
                        toPosition
                    )
                    selectedAdapter.notifyItemMoved(fromPosition, toPosition)
                }
            } else {
                if (fromPosition > moduleCount) {
                    Collections.swap(
                        selectedAdapter.modules,
                        fromPosition,
                        toPosition
                    )
                    selectedAdapter.notifyItemMoved(fromPosition, toPosition)
                } else {
                    // A slot dragged below the divider leaves an empty row behind. For example,
                    // with moduleCount 9, from 2 and to 12: a blank goes in at 12, the old row 12
                    // shifts to 13, and the swap puts the controller at 12 and the blank in slot
                    // 2.
                    val controller = ModuleBean(addr = 0)
                    selectedAdapter.modules.add(toPosition, controller)
                    selectedAdapter.notifyItemInserted(toPosition)

                    Collections.swap(
                        selectedAdapter.modules,
                        fromPosition,
                        toPosition
                    )
                    selectedAdapter.notifyItemMoved(fromPosition, toPosition)
                }
            }
        } else {
            // A drop on the divider changes the list only when nothing sits below it. In that case
            // a blank is added at moduleCount + 1 and swapped with the dragged row, so the
            // controller becomes the first unlinked entry.
            if (selectedAdapter.modules.size == moduleCount + 1) {
                val controller = ModuleBean(addr = 0)
                selectedAdapter.modules.add(toPosition + 1, controller)
                selectedAdapter.notifyItemInserted(toPosition + 1)

                Collections.swap(
                    selectedAdapter.modules, fromPosition, toPosition + 1
                )
                selectedAdapter.notifyItemMoved(fromPosition, toPosition + 1)
            }
        }
        for (c in selectedAdapter.modules) {
            c.isSelect = false
        }
        selectedAdapter.notifyDataSetChanged()
        fromPosition = -1
        toPosition = -1
    }

    /**
     * Reports no changes when the adapter's displayMode is 1. Otherwise both lists are padded with
     * blank rows to moduleCount, each is turned into its controller param string, and the strings
     * are compared. Differences in padding alone therefore never count as a change.
     */
    private fun hasUnsavedChanges(): Boolean {
        if (selectedAdapter.displayMode != 1) {


            val modules: MutableList<ModuleBean> =
                ArrayList(selectedAdapter.getVisibleModules())


            // add at index i with i starting at the current size appends, so the blanks go after
            // the existing rows.
            if (modules.size < moduleCount) for (i in modules.size until moduleCount) {
                val controller = ModuleBean(
                    mid, 0, 0,
                    panel = null
                )
                modules.add(i, controller)
            }

            val param = ModuleBean.getControllerParamByModules(
                modules as ArrayList<ModuleBean>
            )

            val origModules =
                subDevice?.getV2WeatherStationLinkedControllers(true) ?: ArrayList()

            if (origModules.size < moduleCount) for (i in origModules.size until moduleCount) {
                val controller = ModuleBean(
                    mid, 0, 0,
                    panel = null
                )
                origModules.add(i, controller)
            }

            val localParam =
                ModuleBean.getControllerParamByModules(origModules)

            if (param != localParam) return true
        }
        return false
    }


    /**
     * Shows the saved hint, then rebuilds the linked and unlinked lists from the stored sub device
     * the same way onCreate does.
     */
    override fun onParamUpdated() {
        dispatchResult(
            StringResources,
            StringKey.MODULE_LIST_SAVED_HINT
        )


        modules = subDevice?.getV2WeatherStationLinkedControllers(true) ?: ArrayList<ModuleBean>()

        allControllers = ArrayList(Business.getV2WeatherControllers(mid))

        var i = 0
        // The index advances only when nothing was removed. For example, with unlinked rows [A, B,
        // C] where A and B are linked, A is removed at 0, B slides to 0 and is checked next, and C
        // survives.
        while (i < allControllers.size) {
            if (modules.any {
                    it.addr == allControllers[i].addr && it.port == allControllers[i].port
                }) {
                allControllers.removeAt(i)
                continue
            }
            i++
        }


        refreshModuleList()
    }

    /**
     * Calls getData first, so moduleCount and subDevice are current before padding. For example,
     * with moduleCount 9, 3 linked and 2 unlinked controllers: 6 blanks fill the slots, the
     * divider sits at index 9, the unlinked rows are at 10 and 11, and the list holds 12 rows.
     */
    fun refreshModuleList() {
        getData()

        if (modules.size < moduleCount) {
            for (i in modules.size until moduleCount) {
                val controller = ModuleBean(
                    mid, 0, 0,
                    panel = null
                )
                modules.add(i, controller)
            }
        }


        val combinedList = ArrayList<ModuleBean>()
        combinedList.addAll(modules)
        combinedList.add(ModuleBean(addr = -1))
        combinedList.addAll(allControllers)


        selectedAdapter.setModules(combinedList)
    }

    /**
     * A missing gateway closes the hosting activity and returns early, so subDevice is not
     * refreshed in that case.
     */
    private fun getData() {
        val device = Business.getMainDevice(mid)
        mainDevice = device
        if (device == null) {
            val activity = ReactViewUtils.getHomGarActivity(this)

            activity?.finish()

            return
        }




        // Only non-legacy models read controllerNum from the function JSON. Malformed JSON is
        // printed and leaves moduleCount as it was.
        if (!ProductModel.isLegacyModel(device.modelCode)) {
            val value = mainDevice?.function
            if (!value.isNullOrEmpty()) {
                try {
                    val property =
                        Gson().fromJson<MainDevice.GatewayProperty>(
                            value,
                            object :
                                TypeToken<MainDevice.GatewayProperty?>() {
                            }.type
                        )
                    val controllerNum = property?.controllerNum
                    if (controllerNum != null) moduleCount = controllerNum.toInt()
                } catch (ignored: JsonSyntaxException) {
                    ignored.printStackTrace()
                }
            }
        }


        subDevice = Business.getSubDevice(
            mid,
            subAddr
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)


        mid = requireArguments().getString("MID", "")

        // Editing is allowed only when a home is loaded and its owner or rightCode field equals 1.
        canEdit = (Business.mHome != null
                && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1))

        getData()


        modules =
            subDevice?.getV2WeatherStationLinkedControllers(true) ?: ArrayList<ModuleBean>()


        // Linked controllers are removed from the full controller list by matching both addr and
        // port, so each controller shows either in a slot or below the divider.
        allControllers = ArrayList(Business.getV2WeatherControllers(mid))
        var i = 0
        while (i < allControllers.size) {
            if (modules.any {
                    it.addr == allControllers[i].addr && it.port == allControllers[i].port
                }) {
                allControllers.removeAt(i)
                continue
            }
            i++
        }
    }
}
