/*
 * Lists the sub-devices returned by Business.getWeatherSensor for a main device that are not yet
 * linked as modules, and hands the user's choice back to a module list screen. onCreate reads the
 * device id, address, target name and, for one target, the modules already linked, and initViews
 * uses them to filter the list and build the adapter. Save collects the checked rows, enforces a
 * limit of six linked modules and posts an EventBus message with new ModuleBean entries before
 * going back. Tapping a row opens a style screen chosen by the target name instead.
 */
package com.lorrotor.homgar.ui.fragment

import adapters.LinkDeviceAdapter
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import common.ActivityUtils
import common.ToastHolder
import app.dialog.MiscUtils
import app.ui.adapter.ViewUtilsKt
import product.ProductCodes
import org.greenrobot.eventbus.EventBus
import presenters.VD201LinkPresenter
import text.StringKey
import app.text.TextManager
import util.bindDebouncedClick
import listener.bindItemClick

class VD201LinkFragment : BaseMvpFragment<VD201LinkPresenter>() {

    private var mainDevice: MainDevice? = null
    private var deviceId: String = ""
    /**
     * Overwritten in onCreate by getInt("addr"), which yields 0 when the key is missing, so this 1
     * holds only before onCreate.
     */
    private var deviceAddr: Int = 1
    private lateinit var deviceListView: ListView
    private lateinit var adapter: LinkDeviceAdapter
    private lateinit var titleView: TextView
    private lateinit var backButton: ImageButton
    private lateinit var saveButton: ImageButton
    private val cache: LinkedHashMap<Int, View> = LinkedHashMap()
    /**
     * Filled only when the target is "HWS388WRF_V7ModuleListFragment"; for any other target it
     * stays empty, so nothing is filtered out and the six-module limit counts only the new
     * selection.
     */
    private var linkedModules: ArrayList<ModuleBean> = arrayListOf()
    private var targetName: String = ""
    private var subDevices: ArrayList<SubDevice> = arrayListOf()

    companion object {
        const val DEFAULT_VALUE: Int = 0
    }

    override fun getLayoutId(): Int = R.layout.fragment_vd201_link
    override fun initViews() {
        presenter = VD201LinkPresenter()
        presenter.view = this
        deviceListView = requireView().findViewById(R.id.lvDevice)
        titleView = requireView().findViewById(R.id.tvTitle)
        backButton = requireView().findViewById(R.id.btnBack)
        saveButton = requireView().findViewById(R.id.btnSave)
        // If no main device was found, subDevices stays empty and the list shows no rows.
        mainDevice?.let { subDevices = Business.getWeatherSensor(it, 0) }
        // Hide sensors that are already linked as modules
        if (subDevices.isNotEmpty()) {
            // The index advances only when nothing is removed, because removeAt shifts the next
            // element into the same slot. Example: addrs [2, 3, 5] with 3 linked: index 0 keeps 2,
            // index 1 removes 3, and 5 moves to index 1 and is checked next.
            var index = 0
            while (index < subDevices.size) {
                val device = subDevices[index]
                var exists = false
                for (i in 0 until linkedModules.size) {
                    if ((linkedModules[i]).addr == device.addr) {
                        exists = true
                        break
                    }
                }
                if (exists) {
                    subDevices.removeAt(index)
                    continue
                }
                index++
            }
        }
        // The flag is set only when the sub-device at the fixed address 1 of this main device has
        // the VD201 model code, not the one at deviceAddr.
        var flag = false
        Business.getSubDevice(deviceId, 1)?.let {
            if (it.modelCode == ProductCodes.VD201.code) {
                flag = true
            }
        }
        // The flag is passed to the adapter as isLink.
        adapter = if (flag) LinkDeviceAdapter(
            baseActivity,
            subDevices,
            isLink = true
        ) else LinkDeviceAdapter(baseActivity, subDevices, isLink = false)
        deviceListView.adapter = adapter
    }

    override fun setListeners() {
        backButton.bindDebouncedClick {
            // With nothing to choose from, Back leaves at once; otherwise a discard dialog asks
            // first, and its button dismisses the dialog before navigating back.
            if (subDevices.isEmpty()) {
                navigateBack()
            } else {
                val builder = HintDialog.DialogBuilder(baseActivity)
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.addButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    navigateBack()
                }
                builder.create().show()
            }
        }
        saveButton.bindDebouncedClick {
            // Selection is read from the adapter's checkedStates, keyed by address; a missing key
            // counts as unchecked because of the == true test.
            val selected = ArrayList<SubDevice>()
            for (index in 0 until adapter.subDevices.size) {
                val device = adapter.subDevices[index]
                if (adapter.checkedStates[device.addr] == true) {
                    selected.add(device)
                }
            }
            // An empty selection leaves without posting any message.
            if (selected.isEmpty()) {
                navigateBack()
            } else if (linkedModules.size + selected.size > 6) {
                // At most 6 modules can be linked
                val msg = TextManager.TextLookup.getText(StringKey.MODULE_SIZE_MAX_HINT)
                // The toast is shown only while an activity is counted and the text is non-empty;
                // the previous toast is cancelled so repeated taps replace it.
                if (HomgarApp.instance.activityCount > 0 && msg.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(
                        HomgarApp.context(),
                        msg,
                        Toast.LENGTH_SHORT
                    )
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                // Each selected device becomes a ModuleBean whose panel comes from port 1 and type
                // 0; a null param becomes an empty string.
                val moduleBeans = ArrayList<ModuleBean>()
                for (device in selected) {
                    moduleBeans.add(
                        ModuleBean(
                            MID = deviceId,
                            addr = device.addr,
                            pCode = device.pcode,
                            param = device.param.orEmpty(),
                            panel = Business.getSubDevicePanel(
                                Business.getDeviceList(),
                                deviceId,
                                device.addr,
                                port = 1,
                                type = 0
                            )
                        )
                    )
                }
                // The event carries the main device id in data1 and the new module list in data2,
                // addressed by target name.
                val msg = EventMsg()
                msg.action = Action.UPDATE_LINKED_LCD
                msg.target = "HWS388WRF_V7ModuleListFragment"
                msg.data1 = deviceId
                msg.data2 = moduleBeans
                EventBus.getDefault().post(msg)
                navigateBack()
            }
        }
        // The bundle's "addr" is this fragment's deviceAddr, while the tapped device's own address
        // travels inside the ModuleBean.
        deviceListView.bindItemClick { _, _, position, _ ->
            val device = subDevices[position]
            val moduleBean = ModuleBean(
                MID = deviceId,
                addr = device.addr,
                pCode = device.pcode,
                panel = Business.getSubDevicePanel(
                    Business.getDeviceList(),
                    deviceId,
                    device.addr,
                    port = 1,
                    type = 0
                )
            )
            val bundle = Bundle()
            bundle.putParcelable("data", moduleBean)
            bundle.putInt("addr", deviceAddr)
            bundle.putString("MID", deviceId)
            // Only the plain "HWS388WRFModuleListFragment" target opens the HWS388WRF style
            // screen; every other target, including the V7 one, opens the VD201 style screen with
            // the same arguments.
            if (targetName == "HWS388WRFModuleListFragment") {
                bundle.putInt("type", 0)
                bundle.putString("target", targetName)
                startFragment(HWS388WRFModuleStyleFragment().apply { arguments = bundle })
            } else {
                bundle.putInt("type", 0)
                bundle.putString("target", targetName)
                startFragment(VD201ModuleStyleFragment().apply { arguments = bundle })
            }
        }
    }

    override fun clearCache() {
        cache.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing keys fall back to an empty string here and for the target name.
        deviceId = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getInt("addr")
        targetName = requireArguments().getString("target", "")
        if (targetName == "HWS388WRF_V7ModuleListFragment") {
            linkedModules = requireArguments().getParcelableArrayList<ModuleBean>("data") as ArrayList<ModuleBean>
        }
        mainDevice = Business.getMainDevice(deviceId)
        // A missing main device or a missing sub-device at deviceAddr finishes the host activity,
        // but onCreate still runs to its end, so both checks can call finish.
        if (mainDevice == null) {
            ActivityUtils.getActivity(this)?.finish()
        }
        if (Business.getSubDevice(deviceId, deviceAddr) == null) {
            ActivityUtils.getActivity(this)?.finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // The presenter's view is set again on every resume, and the title text is looked up each
        // time.
        presenter.view = this
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DEVICE_SELECT_SENSOR, titleView)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
