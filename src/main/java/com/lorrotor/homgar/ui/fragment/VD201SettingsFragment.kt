/*
 * Shows the settings screen for one sub-device: its name, a link to its background style, and its
 * list of associated modules, which can be opened, added, deleted and reordered. Device and
 * sub-device are looked up from Business by the "MID" and "addr" arguments, and the module list is
 * rebuilt from the sub-device's param string on create and on every resume. Renaming and deleting
 * the device go through VD201SettingsPresenter, while module deletion and reordering post a new
 * param straight through the presenter's model. The presenter reports back through the
 * VD201SettingsView callbacks (removeModule, resetSortState, setName, closeActivity).
 */
package com.lorrotor.homgar.ui.fragment

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ui.adapter.ModuleListAdapter
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import contract.VD201SettingsView
import ui.setOnClick
import text.StringKey
import app.text.TextManager
import presenter.ModuleDeleteConsumer
import presenter.ParamUpdateConsumer
import callback.RequestErrorConsumer
import presenter.VD201SettingsPresenter
import theme.ThemeColors
import common.ActivityUtils
import com.lorrotor.homgar.utils.ToastUtils

import java.util.ArrayList
import java.util.Collections

import okhttp3.MediaType
import okhttp3.RequestBody

import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class VD201SettingsFragment : BaseMvpFragment<VD201SettingsPresenter>(), VD201SettingsView, ModuleListAdapter.ModuleActionListener,
    ModuleListAdapter.DragSortCallback.DragListener {
    /**
     * Main device key read from the "MID" argument; every Business lookup and request in this
     * screen is keyed by it together with deviceAddr.
     */
    private var deviceId = ""
    /**
     * Replaced in onCreate by the "addr" argument, which Bundle.getInt reads as 0 when the key is
     * absent.
     */
    private var deviceAddr = 1
    /**
     * Re-fetched in refreshDevices; its enabled flag gates the edit actions and its iotId goes to
     * rename and delete.
     */
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null

    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var rlName: RelativeLayout
    private lateinit var tvNameTitle: TextView
    private lateinit var ivChevron1: ImageView
    private lateinit var tvName: TextView
    private lateinit var rlCustomization: RelativeLayout
    private lateinit var setDeviceName: TextView
    private lateinit var ivChevron3: ImageView

    private lateinit var tvModulesTitle: TextView
    private lateinit var btnModuleAdd: ImageButton
    private lateinit var btnSort: ImageButton
    private lateinit var rvSensor: RecyclerView
    private lateinit var btnDelete: ImageButton

    private lateinit var adapter: ModuleListAdapter
    private lateinit var moduleTouchHelper: ModuleListAdapter.DragCallbackHolder
    /**
     * Rows decoded from subDevice.param; the adapter gets this same list in initViews and a
     * freshly built one in onResume.
     */
    private var modules: ArrayList<ModuleBean> = arrayListOf()

    /**
     * Finishes the host activity when either device lookup fails; only the sub-device miss returns
     * before modules are built, because that step dereferences subDevice.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceId = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
        }
        subDevice = Business.getSubDevice(deviceId, deviceAddr)
        if (subDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }

        modules =  ModuleBean.getModuleBeansByParam(deviceId, subDevice!!.param)
    }

    /**
     * Returning true consumes the back key even while the discard dialog is shown; any other key
     * returns false so the host still handles it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Leaves at once unless sort mode holds an order that differs from the stored param;
            // otherwise the user must confirm discarding it.
            if (!hasUnsavedChanges()) {
               popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(getHostContext())
                builder.setMessage(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                    it.dismiss()
                    popBackStack()
                }
                builder.create().show()
            }
            return true
        }
        return false
    }

    override fun getLayoutId() = R.layout.fragment_vd201_settings

    /**
     * The presenter must exist and have its view set before any listener calls it, so it is
     * created here ahead of initListeners.
     */
    override fun initViews() {
        presenter = VD201SettingsPresenter()
        presenter.view = this

        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        rlName = requireView().findViewById(R.id.rlName)
        tvNameTitle = requireView().findViewById(R.id.tvNameTitle)
        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        tvName = requireView().findViewById(R.id.tvName)
        rlCustomization = requireView().findViewById(R.id.rlCustomization)
        setDeviceName = requireView().findViewById(R.id.tvCustomization)
        ivChevron3 = requireView().findViewById(R.id.ivChevron3)

        tvModulesTitle = requireView().findViewById(R.id.tvModulesTitle)
        btnModuleAdd = requireView().findViewById(R.id.btnModuleAdd)
        btnSort = requireView().findViewById(R.id.btnSort)
        rvSensor = requireView().findViewById(R.id.rvSensor)
        btnDelete = requireView().findViewById(R.id.btnDelete)

        btnDelete.colorFilter = PorterDuffColorFilter(ThemeColors.getColor(getHostContext(), 1), PorterDuff.Mode.SRC_IN)

        // The third argument is true for owners and admins, the same check that gates renaming,
        // customization and sorting below.
        adapter = ModuleListAdapter(
            getHostContext(),
            modules,
            Business.getOwnerFlag() == 1 || Business.getAdminFlag() == 1
        )
        // The list starts in its normal, non-sorting state with drag turned off; dragging is begun
        // only through onSortStart.
        adapter.sortMode = false
        adapter.notifyDataSetChanged()
        adapter.listener = this
        rvSensor.layoutManager = LinearLayoutManager(getHostContext())
        rvSensor.adapter = adapter
        moduleTouchHelper = ModuleListAdapter.DragCallbackHolder(ModuleListAdapter.DragSortCallback().apply {
            moveListener = this@VD201SettingsFragment
        })
        moduleTouchHelper.callback.dragEnabled = false
        moduleTouchHelper.attachToRecyclerView(rvSensor)
    }

    /**
     * Opens the module style page for the tapped row, passing the module, the device keys and type
     * 1.
     */
    override fun onItemClick(position: Int) {
        val b = Bundle()
        b.putParcelable("data",adapter.modules[position])
        b.putInt("addr",deviceAddr)
        b.putString("MID",deviceId)
        b.putInt("type", 1)
        val frag = VD201ModuleStyleFragment()
        frag.arguments = b
        startFragment(frag)
    }

    fun onSelectionChanged(selectedCount: Int) {}

    /**
     * Swaps the two rows in the adapter's list so its order follows the drag; nothing is sent
     * until the sort button is pressed again.
     */
    override fun onMove(fromPosition: Int, toPosition: Int) {
        Collections.swap(adapter.modules, fromPosition, toPosition)
        adapter.notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Hands the row's holder to the touch helper so a drag begins even though dragEnabled was set
     * false in initViews.
     */
    override fun onSortStart(viewHolder: ModuleListAdapter.ModuleViewHolder) {
        moduleTouchHelper.startDrag(viewHolder)
    }

    override fun initListeners() {
        // Same discard check as the back key in onKeyDown.
        btnBack.setOnClick {
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(getHostContext())
                builder.setMessage(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                    popBackStack()
                }
                builder.create().show()
            }
        }
        // Only owners and admins may rename, and only while the gateway is enabled; otherwise a
        // centred hint toast is shown, replacing any toast still on screen.
        rlName.setOnClick {
            if (Business.getOwnerFlag() != 1 && Business.getAdminFlag() != 1) return@setOnClick
            if (mainDevice!!.enabled != 1) {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                // The toast is skipped when no activity is counted as open or the hint text is
                // empty.
                if (HomgarApp.instance.activityCount > 0 && hint.isNotEmpty()) {
                    ToastUtils.toast?.cancel()
                    ToastUtils.toast = Toast.makeText(HomgarApp.getContext(), hint, Toast.LENGTH_SHORT)
                    ToastUtils.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastUtils.toast?.show()
                }
                return@setOnClick
            }

            val builder = EditDialog.DialogBuilder(getHostContext())
            builder.dialog.tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
            builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
            builder.create()
            // Prefills the current name, or an empty field when it is null, after the dialog has
            // been created.
            builder.setText(subDevice!!.name.orEmpty())
            // The confirmed name goes to the presenter, which reports the result back through
            // setName.
            builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) { dialog, name ->
                presenter.renameDevice(deviceId, mainDevice?.iotId.orEmpty(), deviceAddr, name, subDevice!!)
                dialog.dismiss()
            }
            builder.dialog.show()
        }

        // Opens the device background style page with the same permission and gateway checks as
        // renaming.
        rlCustomization.setOnClick {
            if (Business.getOwnerFlag() != 1 && Business.getAdminFlag() != 1) return@setOnClick
            if (mainDevice!!.enabled != 1) {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.instance.activityCount > 0 && hint.isNotEmpty()) {
                    ToastUtils.toast?.cancel()
                    ToastUtils.toast = Toast.makeText(HomgarApp.getContext(), hint, Toast.LENGTH_SHORT)
                    ToastUtils.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastUtils.toast?.show()
                }
                return@setOnClick
            }

            val args = Bundle()
            args.putString("MID", deviceId)
            args.putInt("addr", deviceAddr)

            val frag = VD201StyleFragment()
            frag.arguments = args
            startFragment(frag)
        }

        // Has no owner or admin check of its own; for other users onResume hides this button
        // instead. This fragment's tag is passed as "target".
        btnModuleAdd.setOnClick {
            if (mainDevice!!.enabled != 1) {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.instance.activityCount > 0 && hint.isNotEmpty()) {
                    ToastUtils.toast?.cancel()
                    ToastUtils.toast = Toast.makeText(HomgarApp.getContext(), hint, Toast.LENGTH_SHORT)
                    ToastUtils.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastUtils.toast?.show()
                }
                return@setOnClick
            }
            val args = Bundle()
            args.putString("MID", deviceId)
            args.putInt("addr", deviceAddr)
            args.putString("target", fragmentTag)

            val frag = VD201LinkFragment()
            frag.arguments = args
            startFragment(frag)
        }

        // Toggles between display mode 1 (normal) and mode 2 (sorting); the icon becomes a save
        // button while sorting.
        btnSort.setOnClick {
            if (Business.getOwnerFlag() != 1 && Business.getAdminFlag() != 1) return@setOnClick
            if (mainDevice!!.enabled != 1) {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.instance.activityCount > 0 && hint.isNotEmpty()) {
                    ToastUtils.toast?.cancel()
                    ToastUtils.toast = Toast.makeText(HomgarApp.getContext(), hint, Toast.LENGTH_SHORT)
                    ToastUtils.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastUtils.toast?.show()
                }
                return@setOnClick
            }

            if (adapter.displayMode == 1) {
                adapter.switchMode(2)
                btnSort.setImageResource(R.mipmap.btn_save_black)
                // INVISIBLE rather than GONE keeps the add button's space in the header while
                // sorting.
                btnModuleAdd.visibility = View.INVISIBLE
                val lp = rvSensor.layoutParams
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                rvSensor.layoutParams = lp
            } else {
                // Leaving sort mode encodes the rows' current order as a param string and compares
                // it with the stored one to decide whether a save is needed.
                val param = ModuleBean.getParamByModules(adapter.modules)
                if (param != subDevice!!.param) {
                    val hid = Business.getHomeId()
                    val mid = deviceId
                    val iotId = mainDevice!!.iotId
                    val addr = deviceAddr
                    presenter.view?.showLoading()
                    val json = JSONObject()
                    json.put("HID", hid)
                    json.put("MID", mid)
                    json.put("addr", addr)
                    // The param key is left out of the request entirely when the encoded order is
                    // empty.
                    if (param.isNotEmpty()) {
                        json.put("param", param)
                    }
                    val body = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), json.toString())
                    // Success goes to ParamUpdateConsumer with the new param and code 2, failure
                    // to RequestErrorConsumer with 0; bindAutoDispose ties the subscription to
                    // this view.
                    presenter.model.setSubDeviceParam(body)
                        .`as`(presenter.view!!.bindAutoDispose())
                        .subscribe(ParamUpdateConsumer(presenter, mid, addr, param, 2), RequestErrorConsumer(presenter, 0))
                } else {
                    // The order is unchanged, so sort mode is left locally with no request.
                    adapter.switchMode(1)
                    btnSort.setImageResource(R.mipmap.btn_module_sort)
                    btnModuleAdd.visibility = View.VISIBLE
                    val lp = rvSensor.layoutParams
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                    rvSensor.layoutParams = lp
                }
            }
        }

        btnDelete.setOnClick {
            val builder = HintDialog.DialogBuilder(getHostContext())
            builder.setMessage(TextManager.TextLookup.getText(StringKey.DEL_VIR_DEVICE_HINT))
            builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                it.dismiss()
                presenter.deleteSubDevice(deviceId, mainDevice?.iotId.orEmpty(), deviceAddr)
            }
            builder.create().show()
        }
    }

    /**
     * Only "multi" messages asking to update the home fragment are handled; they re-read the
     * cached devices but do not rebuild the module list.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.mode == "multi" && msg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshDevices()
        }
    }

    /**
     * Re-reads both devices; if either is gone the host activity is finished. A missing main
     * device returns before the sub-device lookup.
     */
    fun refreshDevices() {
        mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceId, deviceAddr)
        if (subDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
        }
    }

    /**
     * Applies a finished module deletion: stores the new param and drops the row at the given
     * position, so position must still index the same module.
     */
    override fun removeModule(position: Int, param: String) {
        subDevice!!.param = param
        adapter.modules.removeAt(position)
        adapter.notifyDataSetChanged()
    }

    /**
     * Builds the param for the sub-device without the chosen module and posts it; unlike the sort
     * path, the param key is always included here.
     */
    override fun onDeleteClick(position: Int) {
        val module = adapter.modules[position]
        val param = subDevice!!.deleteVD201Module(module)
        val hid = Business.getHomeId()
        val mid = deviceId
        val iotId = mainDevice!!.iotId
        val addr = deviceAddr
        presenter.view?.showLoading()
        val json = JSONObject()
        json.put("HID", hid)
        json.put("MID", mid)
        json.put("addr", addr)
        json.put("param", param)
        val body = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), json.toString())
        // ModuleDeleteConsumer gets the row position so a successful reply can remove that row;
        // errors go to RequestErrorConsumer with code 1.
        presenter.model.setSubDeviceParam(body)
            .`as`(presenter.view!!.bindAutoDispose())
            .subscribe(ModuleDeleteConsumer(presenter, mid, addr, param, position), RequestErrorConsumer(presenter, 1))
    }

    /**
     * Restores the normal list state after the new order was saved, the same steps as leaving sort
     * mode with no change; the param argument is not read.
     */
    override fun resetSortState(param: String) {
        adapter.switchMode(1)
        btnSort.setImageResource(R.mipmap.btn_module_sort)
        btnModuleAdd.visibility = View.VISIBLE
        val lp = rvSensor.layoutParams
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        rvSensor.layoutParams = lp
    }

    /**
     * Always false in display mode 1. In mode 2 it is true only when the adapter's order encodes
     * to a param different from subDevice.param, for example after two rows were swapped.
     */
    fun hasUnsavedChanges(): Boolean {
        if (adapter.displayMode == 1) {
            return false
        } else {
            val param = ModuleBean.getParamByModules(adapter.modules)
            if (param != subDevice!!.param) {
                return true
            }
        }
        return false
    }

    /**
     * Relinks the presenter to this view and reads every label again from TextManager each time
     * the screen resumes.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_SETTINGS_TITLE)
        tvNameTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        setDeviceName.text = TextManager.TextLookup.getText(StringKey.DEVICE_BACKGROUND_SETTING)
        tvModulesTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_ASSOCIATED_SENSOR)
        // Owners and admins see the edit chevrons and module buttons; all other users have them
        // removed from the layout with GONE.
        if (Business.getOwnerFlag() == 1 || Business.getAdminFlag() == 1) {
            ivChevron1.visibility = View.VISIBLE
            ivChevron3.visibility = View.VISIBLE
            btnModuleAdd.visibility = View.VISIBLE
            btnSort.visibility = View.VISIBLE
            btnDelete.visibility = View.VISIBLE
        } else {
            ivChevron1.visibility = View.GONE
            ivChevron3.visibility = View.GONE
            btnModuleAdd.visibility = View.GONE
            btnSort.visibility = View.GONE
            btnDelete.visibility = View.GONE
        }

        refreshDevices()
        // refreshDevices may have finished the activity; stop here so the list is not rebuilt from
        // a null sub-device.
        if (subDevice == null) return
        // Replaces the adapter's list with one rebuilt from the stored param, so any order not yet
        // saved is dropped and changes made on pushed pages show up.
        modules = ModuleBean.getModuleBeansByParam(deviceId, subDevice!!.param)
        adapter.modules = modules
        adapter.notifyDataSetChanged()
        tvName.text = subDevice?.displayName
    }

    /**
     * An empty name falls back to customerModel, or to model when customerModel is null or empty.
     */
    override fun setName(name: String) {
        tvName.text = if (name.isEmpty()) {
            val customerModel = subDevice?.customerModel
            if (customerModel.isNullOrEmpty()) subDevice?.model else customerModel
        } else {
            name
        }
    }

    override fun closeActivity() {
        ActivityUtils.findActivity(this)?.finish()
    }
}
