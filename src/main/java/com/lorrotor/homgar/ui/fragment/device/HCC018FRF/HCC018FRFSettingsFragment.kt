/*
 * Shows and edits the settings of one sub-device under a main device: its name, its bound soil
 * sensor address, and two link tables for controllers and sensors. onCreate parses the
 * sub-device's comma-separated param into addr, controllerParam and sensorParam, and keeps an
 * untouched subDevice next to an editingSubDevice working copy. Panel adapters, event messages and
 * child screens change those three fields, and hasUnsavedChanges rebuilds the copy's param from
 * them before comparing. saveSettings sends only the changed name and param through the presenter.
 * onResume and dealEventMsg recheck both devices against Business and finish the activity when
 * either no longer matches.
 */
package com.lorrotor.homgar.ui.fragment.device.HCC018FRF

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.activity.ReactViewUtils
import app.device.DeviceUpdateHandler
import app.device.TokenClientPresenter
import app.device.mvp.DeviceView
import app.device.mvp.TokenView
import app.dialog.CommonUtils
import app.dialog.MiscUtils
import app.dispatch2.DispatchRunnable
import app.dispatch2.PresenterResponseHandler
import app.helpers.AppUtils
import app.helpers.TransformUtils
import text.StringKey
import app.text.StringResources
import app.ui.adapter.ControlCenterSubdeviceAdapter
import app.ui.adapter.UtilityHelper
import app.ui.adapter.matchesMode
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.util.ViewUtils
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.BindingSoilSensorFragment
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerInformationFragment
import com.lorrotor.homgar.ui.widget.CompactGridView
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import app.ui.ClickBinder
import theme.ThemeColors

class HCC018FRFSettingsFragment : BaseMvpFragment<TokenClientPresenter>(), DeviceView, TokenView {
    /**
     * Address of the bound soil sensor, kept in 0..40 by onCreate; DEFAULT_ADDR (0) means no
     * sensor is bound, which updateNameAndSensorLabel shows as the "none" text.
     */
    var addr = DEFAULT_ADDR
    /**
     * Main device id taken from the "MID" argument, passed to both adapters and to every child
     * screen.
     */
    @JvmField var mid: String =""
    /**
     * Controller link table: 9 slots of 4 characters each, 36 characters in all once onCreate has
     * padded it.
     */
    var controllerParam: String =""
    /**
     * Sensor link table: 9 slots of 2 characters each, 18 characters in all once onCreate has
     * padded it.
     */
    var sensorParam: String =""

    lateinit var mainDevice: MainDevice
    /**
     * Sub-device as it was passed in; it is the baseline that hasUnsavedChanges compares against
     * and the source of sid, mid, addr, pcode and did.
     */
    lateinit var subDevice: SubDevice
    /**
     * Working copy made in onCreate; the rename dialog and the param edits change only this object
     * until a save succeeds.
     */
    lateinit var editingSubDevice: SubDevice

    lateinit var deleteButton: ImageButton
    lateinit var saveButton: ImageButton
    lateinit var backButton: ImageButton
    lateinit var chevron1Icon: ImageView
    lateinit var chevron4Icon: ImageView
    lateinit var chevron5Icon: ImageView
    lateinit var nameLayout: RelativeLayout
    lateinit var infoLayout: RelativeLayout
    lateinit var displacementLayout: RelativeLayout
    lateinit var bindSensorLayout: RelativeLayout
    lateinit var nameText: TextView
    lateinit var bindSensorText: TextView
    lateinit var titleText: TextView
    lateinit var nameTitleText: TextView
    lateinit var infoText: TextView
    lateinit var controllerSettingsTitleText: TextView
    lateinit var sensorSettingsTitleText: TextView
    lateinit var bindSensorTitleText: TextView
    lateinit var displacementText: TextView
    lateinit var controllerGrid: CompactGridView
    lateinit var sensorGrid: CompactGridView
    lateinit var controllerAdapter: ControlCenterSubdeviceAdapter
    lateinit var sensorAdapter: ControlCenterSubdeviceAdapter

    override fun getLayoutId2(): Int {
        return R.layout.fragment_control_center_settings
    }

    /**
     * Runs after onCreate, so mid, controllerParam and sensorParam already hold the parsed values
     * when the two adapters are built.
     */
    override fun initView() {
        presenter = TokenClientPresenter()
        presenter.view = this
        deleteButton = requireView().findViewById(R.id.btnDelete)
        saveButton = requireView().findViewById(R.id.btnSave)
        backButton = requireView().findViewById(R.id.btnBack)
        chevron1Icon = requireView().findViewById(R.id.ivChevron1)
        val chevron2Icon = requireView().findViewById<ImageView>(R.id.ivChevron2)
        val chevron3Icon = requireView().findViewById<ImageView>(R.id.ivChevron3)
        chevron4Icon = requireView().findViewById(R.id.ivChevron4)
        chevron5Icon = requireView().findViewById(R.id.ivChevron5)
        nameLayout = requireView().findViewById(R.id.rlName)
        infoLayout = requireView().findViewById(R.id.rlInfo)
        displacementLayout = requireView().findViewById(R.id.rlDisplacement)
        val controllerSettingsLayout = requireView().findViewById<RelativeLayout>(R.id.rlControllerSettings)
        val sensorSettingsLayout = requireView().findViewById<RelativeLayout>(R.id.rlSensorSettings)
        bindSensorLayout = requireView().findViewById(R.id.rlBindSensor)
        val controllerSettingsContentLayout = requireView().findViewById<RelativeLayout>(R.id.rlControllerSettingsContent)
        val sensorSettingsContentLayout = requireView().findViewById<RelativeLayout>(R.id.rlSensorSettingsContent)
        nameText = requireView().findViewById(R.id.tvName)
        bindSensorText = requireView().findViewById(R.id.tvBindSensor)
        titleText = requireView().findViewById(R.id.tvTitle)
        nameTitleText = requireView().findViewById(R.id.tvNameTitle)
        infoText = requireView().findViewById(R.id.tvInfo)
        controllerSettingsTitleText = requireView().findViewById(R.id.tvControllerSettingsTitle)
        sensorSettingsTitleText = requireView().findViewById(R.id.tvSensorSettingsTitle)
        bindSensorTitleText = requireView().findViewById(R.id.tvBindSensorTitle)
        displacementText = requireView().findViewById(R.id.tvDisplacement)
        controllerGrid = requireView().findViewById(R.id.gvController)
        sensorGrid = requireView().findViewById(R.id.gvSensor)
        
        val primaryColor = ThemeColors.getColor(getAppContext(), 1)
        val colorFilter = PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN)
        deleteButton.setColorFilter(colorFilter)
        
        // Adapter type 0 lists the controller slots and type 1 the sensor slots; both receive the
        // param text they draw from.
        controllerAdapter = ControlCenterSubdeviceAdapter(
            getAppContext(),
            0,
            mid,
            controllerParam
        )
        sensorAdapter = ControlCenterSubdeviceAdapter(
            getAppContext(),
            1,
            mid,
            sensorParam
        )
        
        val business = Business
        val ownerId = CommonUtils.getOwnerId(business)
        // A user counts as owner when the owner id is present and equals 1; the same
        // owner-or-right-code test guards the rename, bind-sensor and delete clicks below.
        val isOwner = ownerId != null && ownerId.toInt() == 1
        
        val editable = isOwner || MiscUtils.getRightCode(business) == 1
        controllerAdapter.editable = editable
        controllerAdapter.notifyDataSetChanged()
        
        sensorAdapter.editable = editable
        sensorAdapter.notifyDataSetChanged()
        
        controllerGrid.adapter = controllerAdapter
        sensorGrid.adapter = sensorAdapter
        
        // Without edit rights the chevrons and the save button are hidden, but the rows stay
        // clickable; the click handlers repeat the rights check themselves.
        if (!editable) {
            chevron1Icon.visibility = View.INVISIBLE
            chevron4Icon.visibility = View.INVISIBLE
            chevron5Icon.visibility = View.INVISIBLE
            saveButton.visibility = View.INVISIBLE
        }
    }

    override fun initData() {
        ClickBinder.setOnClick(backButton) {
            // The back button and onKeyDown share this flow: with unsaved changes the user picks
            // discard (pop at once) or save; without changes the screen simply closes.
            if (hasUnsavedChanges()) {
                val dialog = HintDialog.DialogBuilder(getAppContext())
                MiscUtils.showHintDialog(StringResources, StringKey.SAVE_HINT, dialog)
                dialog.setCancelListener(StringResources.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                dialog.setConfirmListener(StringResources.getText(StringKey.BUTTON_SAVE_TEXT)) {
                    saveSettings(this)
                }
                dialog.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
        }
        
        ClickBinder.setOnClick(saveButton) {
            saveSettings(this)
        }
        
        ClickBinder.setOnClick(nameLayout) {
            val business = Business
            val ownerId = CommonUtils.getOwnerId(business)
            val isOwner = ownerId != null && ownerId.toInt() == 1
            
            if (isOwner || MiscUtils.getRightCode(business) == 1) {
                // Renaming is refused while the main device is not enabled, and a gateway-disabled
                // hint is shown instead.
                if (mainDevice.enabled != 1) {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                    return@setOnClick
                }
                
                val deviceNameKey = StringKey.DEVICE_NAME
                val deviceName = StringResources.getText(deviceNameKey)
                // The "[name]" placeholder in the generic enter-value hint is replaced by the
                // localized device-name label.
                val hint = StringResources.getText(StringKey.ENTER_VALUE_HINT).replace("[name]", deviceName)
                val dialog = EditDialog.DialogBuilder(getAppContext())
                dialog.dialog.nameView.setText(deviceName)
                dialog.setHint(hint)
                dialog.setAllowedChars()
                // The dialog starts from the working copy's name, so a second rename continues
                // from the unsaved value; a null name becomes empty text.
                dialog.setText(editingSubDevice.name ?: "")
                dialog.setConfirmListener(StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT), EditNameDialogHandler(hint, this))
                dialog.dialog.show()
            }
        }
        
        // The info row needs no rights check; it opens the information screen for this
        // sub-device's address.
        ClickBinder.setOnClick(infoLayout) {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", subDevice.addr)
            val fragment = ControllerInformationFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
        
        // The displacement row gets a click handler that does nothing.
        ClickBinder.setOnClick(displacementLayout, EmptyClickHandler)
        
        controllerAdapter.listener = object : ControlCenterSubdeviceAdapter.SubPanelListener {
            // Opens the device picker for one controller slot; panel may be null for an empty
            // slot, in which case addr and port are left out of the bundle.
            override fun onPanelClicked(position: Int, panel: DevicePanel?) {
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putString("device_id", subDevice.did)
                bundle.putInt("type", 0)
                if (panel != null) {
                    bundle.putInt("addr", panel.addr)
                    bundle.putInt("port", panel.port)
                }
                bundle.putInt("position", position)
                // The picker receives the current link table text so it can work on the same slot
                // layout.
                bundle.putString("param", controllerParam)
                val fragment = HCC018FRFDeviceSelectFragment()
                fragment.arguments = bundle
                startFragment(fragment)
            }

            // Adapter-side edits of the controller table go to part 1 of the comma-separated
            // param.
            override fun onParamChanged(param: String) {
                updateParam(1, param)
            }
        }
        
        sensorAdapter.listener = object : ControlCenterSubdeviceAdapter.SubPanelListener {
            override fun onPanelClicked(position: Int, panel: DevicePanel?) {
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putString("device_id", subDevice.did)
                bundle.putInt("type", 1)
                if (panel != null) {
                    bundle.putInt("addr", panel.addr)
                    bundle.putInt("port", panel.port)
                }
                bundle.putInt("position", position)
                bundle.putString("param", sensorParam)
                val fragment = HCC018FRFDeviceSelectFragment()
                fragment.arguments = bundle
                startFragment(fragment)
            }

            // Adapter-side edits of the sensor table go to part 2 of the comma-separated param.
            override fun onParamChanged(param: String) {
                updateParam(2, param)
            }
        }
        
        ClickBinder.setOnClick(bindSensorLayout) {
            val business = Business
            val ownerId = CommonUtils.getOwnerId(business)
            val isOwner = ownerId != null && ownerId.toInt() == 1
            
            if (isOwner || MiscUtils.getRightCode(business) == 1) {
                if (mainDevice.enabled != 1) {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                    return@setOnClick
                }
                
                val bundle = Bundle()
                bundle.putString("MID", mid)
                // The binding screen is opened for port 1 and type 1; an address is only passed
                // when a sensor is already bound, so 0 means nothing is preselected.
                bundle.putInt("port", 1)
                bundle.putInt("type", 1)
                bundle.putString("device_id", subDevice.did)
                
                if (addr != 0) {
                    bundle.putInt("addr", addr)
                }
                
                val fragment = BindingSoilSensorFragment()
                fragment.arguments = bundle
                startFragment(fragment)
            }
        }
        
        ClickBinder.setOnClick(deleteButton) {
            val business = Business
            val ownerId = CommonUtils.getOwnerId(business)
            val isOwner = ownerId != null && ownerId.toInt() == 1
            
            if (isOwner || MiscUtils.getRightCode(business) == 1) {
                val dialog = HintDialog.DialogBuilder(getAppContext())
                MiscUtils.showHintDialog(StringResources, StringKey.DEL_DEVICE_HINT, dialog)
                val confirmText = StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT)
                // Deletion needs the owner-or-right-code check and a confirmation; the confirm
                // handler receives this fragment.
                dialog.setConfirmListener(confirmText, ConfirmUnbindHandler(this))
                dialog.fitHintGravity(false).show()
            }
        }
    }

    /**
     * Takes the fragment as a parameter rather than using this, so callers such as the dialogs
     * pass themselves in explicitly.
     */
    fun saveSettings(fragment: HCC018FRFSettingsFragment) {
        // This call also rebuilds editingSubDevice.param from addr, controllerParam and
        // sensorParam, so the param read a few lines below is current.
        if (fragment.hasUnsavedChanges()) {
            val presenter = fragment.presenter
            val homId = AppUtils.getHomeId(Business)
            val mainDevice = fragment.mainDevice
            val iotId = mainDevice.iotId
            val name = ViewUtils.getDeviceName(fragment.editingSubDevice)
            val param = fragment.editingSubDevice.param
            val subDevice = fragment.subDevice
            val view = presenter.view
            view?.showLoading()
            
            // The body always carries sid and mid to identify the sub-device; name and param are
            // added only when they differ from the stored subDevice, so an unchanged name is not
            // sent.
            val json = JSONObject()
            json.put("sid", subDevice.sid)
            json.put("mid", subDevice.mid)
            if (name != subDevice.name) {
                json.put("name", name)
            }
            if (param != subDevice.param) {
                json.put("param", param)
            }
            
            val requestBody = AppUtils.createJsonBody(
                json,
                "jsonObject.toString()",
                RequestBody.Companion,
                "application/json; charset=utf-8".toMediaTypeOrNull()
            )
            
            // The request is bound to the view lifecycle and its disposable is stored on the
            // fragment; the success handler receives the new name and param, and failures go to
            // PresenterResponseHandler.
            fragment.disposable = configuration(presenter.client.setSubDevice(requestBody))
                .`as`(presenter.view!!.bindToLifecycle())
                .subscribe(
                    DeviceUpdateHandler(
                        presenter,
                        subDevice,
                        name,
                        param,
                        1
                    ),
                    PresenterResponseHandler(presenter, 12)
                )
        } else {
            // Nothing changed, so saving just closes the screen.
            fragment.popBackStack()
        }
    }

    /**
     * Closes the settings screen once the presenter reports the sub-device rename.
     */
    override fun onSubDeviceRenamed(name: String) {
        popBackStack()
    }

    /**
     * Delivered on the main thread, so the handlers below may touch views and fields directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(event: EventMsg) {
        // Broadcast messages of mode "msg"/"multi" are handled first; other messages are only read
        // when their target is this class's name.
        if (event.matchesMode("msg", "multi")) {
            if (event.action === Action.UPDATE_HOME_FRAGMENT) {
                val mainDevice = Business.getMainDevice(mid)
                // If the main device is gone from Business the hosting activity finishes, and the
                // sub-device is not checked.
                if (mainDevice == null) {
                    val activity = ReactViewUtils.getHomGarActivity(this)
                    activity?.finish()
                    return
                }
                
                this.mainDevice = mainDevice
                val subDevice = Business.getSubDevice(mid, this.subDevice.addr)
                // The sub-device at the same address must still have the same pcode and did;
                // otherwise the device was replaced or removed and the activity finishes.
                if (subDevice == null || subDevice.pcode != this.subDevice.pcode || subDevice.did != this.subDevice.did) {
                    val activity = ReactViewUtils.getHomGarActivity(this)
                    activity?.finish()
                }
            } else if (event.action === Action.UPDATE_SOIL_SENSOR) {
                // Soil sensor updates for other sub-devices are ignored; data2 is the sensor
                // address and the update applies only when data3 is 1.
                if (event.data1 == subDevice.did) {
                    val addr = event.data2 as Int
                    if (event.data3 as Int == 1) {
                        this.addr = addr
                        // Formats the address as two hex digits, e.g. 5 becomes "05" and 26
                        // becomes "1a".
                        val param = if (addr < 0x10) "0" + addr.toString(16) else addr.toString(16)
                        // addr is stored before this call, so the param that hasUnsavedChanges
                        // rebuilds later carries the same hex text in part 0.
                        updateParam(0, param)
                        // The labels are refreshed after the screen animation, so the sensor name
                        // is read from Business once the transition ends.
                        runAfterAnimation { updateNameAndSensorLabel() }
                    }
                }
            }
        } else if (event.target == "HCC018FRFSettingsFragment") {
            if (event.action === Action.UPDATE_CONTROLLER_LINK) {
                val did = event.data1
                // Only acts for this sub-device and only once the controller table has its full 36
                // characters.
                if (did == subDevice.did && controllerParam.length >= 36) {
                    val param = event.data2 as Int
                    val tempData3 = event.data3
                    val tempData4 = event.data4
                    // data2 is a 1-based slot number; for example slot 3 gives index 2 and
                    // replaces characters 8 to 11.
                    val index = param - 1
                    if (index < 9) {
                        // The table is rebuilt as prefix + new slot text + suffix, where the new
                        // slot text is data3 and data4 written one after the other.
                        val prefix = controllerParam.substring(0, index * 4)
                        val suffix = controllerParam.substring(index * 4 + 4, controllerParam.length)
                        controllerParam = prefix + tempData3.toString() + tempData4.toString() + suffix
                        runAfterAnimation(androidx.activity.UiRefreshRunnable(this, 18))
                    }
                }
            } else if (event.action === Action.UPDATE_SENSOR_LINK) {
                val did = event.data1
                // Only acts for this sub-device and only once the sensor table has its full 18
                // characters.
                if (did == subDevice.did && sensorParam.length >= 18) {
                    val param = event.data2 as Int
                    val tempData3 = event.data3
                    val index = param - 1
                    if (index < 9) {
                        // Sensor slots are 2 characters wide; for example slot 4 gives index 3 and
                        // replaces characters 6 and 7 with data3's text.
                        val prefix = sensorParam.substring(0, index * 2)
                        val suffix = sensorParam.substring(index * 2 + 2, sensorParam.length)
                        sensorParam = prefix + tempData3.toString() + suffix
                        runAfterAnimation(DispatchRunnable(this, 10))
                    }
                }
            }
        }
    }

    /**
     * Not a pure check: it first overwrites editingSubDevice.param with a param rebuilt from addr,
     * controllerParam and sensorParam, then compares name and param with the original.
     */
    fun hasUnsavedChanges(): Boolean {
        // Pads addresses below 0x10 to two hex digits, e.g. 0 becomes "00", matching the first
        // part of the default param.
        val addrHex = if (addr < 0x10) {
            "0" + addr.toString(16)
        } else {
            addr.toString(16)
        }
        
        // param layout: "<bound sensor addr in hex>,<controller links>,<sensor links>"
        editingSubDevice.param = "$addrHex,$controllerParam,$sensorParam"
        // A rename back to the original name and unchanged tables count as no change, so the back
        // flow closes without asking.
        return editingSubDevice.name != subDevice.name || editingSubDevice.param != subDevice.param
    }

    /**
     * Replaces one comma-separated part of the working param: 0 is the sensor address, 1 the
     * controller table, 2 the sensor table.
     */
    fun updateParam(index: Int, param: String) {
        val parts = TransformUtils.copyToList(
            editingSubDevice.param.split(",")
        )
        // A param with fewer than 3 parts is left as it is, but the matching field below is still
        // updated, and hasUnsavedChanges later rebuilds all three parts from the fields.
        if (parts.size >= 3) {
            parts[index] = param
        }
        
        // Index 0 changes no field, because addr is kept separately.
        if (index == 1) {
            controllerParam = param
        } else if (index == 2) {
            sensorParam = param
        }
        
        // Joins the parts back with commas and no trailing comma, e.g. ["05","A","B"] with part 2
        // set to "C" gives "05,A,C".
        var newParam = ""
        for (i in parts.indices) {
            if (i == parts.size - 1) {
                newParam = AppUtils.newBuilderWith(newParam).append(parts[i]).toString()
            } else {
                newParam = AppUtils.appendStringAndChar(AppUtils.newBuilderWith(newParam), parts[i], ',')
            }
        }
        
        editingSubDevice.param = newParam
    }

    /**
     * Shows the working name and the bound sensor's display name; a nonzero addr with no matching
     * sub-device in Business leaves the sensor label empty.
     */
    fun updateNameAndSensorLabel() {
        nameText.text = editingSubDevice.name
        var sensorName: String? = null
        if (addr != 0) {
            val sensorDevice = Business.getSubDevice(mid, addr)
            if (sensorDevice != null) {
                sensorName = sensorDevice.displayName
            }
        } else {
            val none = StringKey.DEVICE_BAT_NONE
            sensorName = StringResources.getText(none)
        }
        bindSensorText.text = sensorName
    }

    /**
     * Handles the hardware back key with the same discard-or-save prompt as the back button and
     * always consumes it by returning true.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasUnsavedChanges()) {
                val dialog = HintDialog.DialogBuilder(getAppContext())
                MiscUtils.showHintDialog(StringResources, StringKey.SAVE_HINT, dialog)
                dialog.setCancelListener(StringResources.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                dialog.setConfirmListener(StringResources.getText(StringKey.BUTTON_SAVE_TEXT)) {
                    saveSettings(this)
                }
                dialog.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
            return true
        }
        return false
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "MID" argument defaults to empty text when missing, and the lookup below then
        // decides whether the screen can open.
        mid = requireArguments().getString("MID", "")
        
        // Without a known main device or a "data" sub-device the activity finishes and the fields
        // stay uninitialized.
        val mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            val activity = ReactViewUtils.getHomGarActivity(this)
            activity?.finish()
            return
        }
        
        this.mainDevice = mainDevice
        val subDevice = requireArguments().getParcelable<SubDevice>("data")
        if (subDevice == null) {
            val activity = ReactViewUtils.getHomGarActivity(this)
            activity?.finish()
            return
        }
        
        this.subDevice = subDevice
        val param = subDevice.param
        // An empty param is replaced by the all-zero layout: address "00", a 36-character
        // controller table and an 18-character sensor table.
        if (param.length == 0) {
            subDevice.param = "00,000000000000000000000000000000000000,000000000000000000"
        }
        
        // The working copy is taken after the default param is set, so both objects start with the
        // same param and no change is reported.
        val editingSubDevice = subDevice.copy()
        this.editingSubDevice = editingSubDevice
        val parts = editingSubDevice.param.split(",")
        
        if (parts.size >= 3) {
            try {
                // Part 0 is read as hex, e.g. "1a" gives 26.
                addr = parts[0].toInt(16)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
                addr = DEFAULT_ADDR
            } finally {
                // Runs whether or not parsing failed; any address above 40 or below 0 falls back
                // to DEFAULT_ADDR.
                if (addr > 40 || addr < DEFAULT_ADDR) {
                    addr = DEFAULT_ADDR
                }
            }
            controllerParam = parts[1]
            sensorParam = parts[2]
            // 0x24 is 36 and 0x12 is 18: tables shorter than a full 9 slots are reset to all zeros
            // rather than padded.
            if (controllerParam.length < 0x24) {
                controllerParam = "000000000000000000000000000000000000"
            }
            if (sensorParam.length < 0x12) {
                sensorParam = "000000000000000000"
            }
        } else {
            controllerParam = "000000000000000000000000000000000000"
            sensorParam = "000000000000000000"
        }
    }

    /**
     * Runs again when the user returns from a child screen, so the device checks and labels are
     * redone each time.
     */
    public override fun onResume() {
        super.onResume()
        // Attaches this fragment as the presenter's view again so that presenter callbacks reach
        // this screen.
        presenter.view = this
        
        val business = Business
        val mainDevice = business.getMainDevice(mid)
        if (mainDevice == null) {
            val activity = ReactViewUtils.getHomGarActivity(this)
            activity?.finish()
            return
        }
        
        this.mainDevice = mainDevice
        // Uses the same address, pcode and did check as the UPDATE_HOME_FRAGMENT event, and
        // returns before touching the labels when it fails.
        val subDevice = business.getSubDevice(mid, this.subDevice.addr)
        if (subDevice == null || subDevice.pcode != this.subDevice.pcode || subDevice.did != this.subDevice.did) {
            val activity = ReactViewUtils.getHomGarActivity(this)
            activity?.finish()
            return
        }
        
        setTextFromResult(StringResources, StringKey.SETTINGS_TITLE, titleText)
        nameTitleText.text = StringResources.getText(StringKey.DEVICE_NAME)
        infoText.text = StringResources.getText(StringKey.DEVICE_INFORMATION)
        controllerSettingsTitleText.text = StringResources.getText(StringKey.DEVICE_CONTROLLER_SETTINGS)
        sensorSettingsTitleText.text = StringResources.getText(StringKey.DEVICE_SENSOR_SETTINGS)
        bindSensorTitleText.text = StringResources.getText(StringKey.DEVICE_PAIR_OUTSIDE_SENSOR)
        displacementText.text = StringResources.getText(StringKey.DEVICE_DISPLACEMENT)
        // Refreshes the name and sensor labels from the working copy and addr, so edits made on
        // child screens show up after returning.
        updateNameAndSensorLabel()
    }

    companion object {
        const val DEFAULT_ADDR = 0
    }

    /**
     * No-op click handler, used so the displacement row still reacts to taps.
     */
    object EmptyClickHandler : Function1<View, Unit> {
        override fun invoke(view: View) {}
    }
}
