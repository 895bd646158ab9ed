/*
 * Shows and edits the settings of one sub-device, found by the main-device id and address passed
 * in as arguments. onCreate reads those arguments and caches the main device, sub-device and
 * status panel from Business. initView binds the views and creates the SubDeviceModel presenter,
 * and initData attaches the click and touch handlers. onResume sets the localized titles and calls
 * refreshDeviceInfo, which reloads the device state and redraws it. Edits are allowed only for a
 * home owner or a user with rightCode 1, and only while the main device is enabled; they go
 * through the presenter, whose results come back through the SensorSettingsView callbacks and
 * EventBus messages.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS005FRF

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SignalType
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.setSignalStrength
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.device.HCS021FRF.SensorAssociatedControllerFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import app.dialog.CommonUtils
import app.dialog.MiscUtils
import app.device.mvp.SensorSettingsView
import app.ui.adapter.UtilityHelper
import host.HostUtils
import app.device.SubDeviceModel
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.util.ExceptionUtil
import text.StringKey
import app.text.TextManager
import app.text.VibratorUtils
import app.ui.ClickBinder
import theme.ThemeColors
import app.ui.adapter.ViewUtilsKt

/**
 * Needs initView to run before initData, because initData's handlers are bound to the lateinit
 * views that initView assigns.
 */
class SensorSettingsFragment : BaseMvpFragment<SubDeviceModel>(), SensorSettingsView {
    /**
     * Main-device id from the "MID" argument; it stays empty until onCreate runs.
     */
    @JvmField var mid: String = ""
    /**
     * Sub-device address from the "addr" argument; it is 0 if the argument is absent.
     */
    @JvmField var deviceAddr: Int = 0
    /**
     * Reloaded by refreshDeviceInfo on every resume, status event and presenter refresh, so
     * handlers read the latest copy.
     */
    var subDevice: SubDevice? = null
    /**
     * Set only in onCreate and never reloaded, so the RSSI and battery display keeps this first
     * snapshot.
     */
    var devicePanel: DevicePanel? = null
    @JvmField var mainDevice: MainDevice? = null

    lateinit var tvTitle: TextView
    lateinit var tvName: TextView
    lateinit var tvRssi: TextView
    lateinit var tvFirmwareVer: TextView
    lateinit var tvNameTitle: TextView
    lateinit var tvDeviceModel: TextView
    lateinit var tvDeviceId: TextView
    lateinit var tvDisplacement: TextView
    lateinit var tvFirmwareVerTitle: TextView
    lateinit var tvRssiTitle: TextView
    lateinit var tvDeviceModelTitle: TextView
    lateinit var tvDeviceIdTitle: TextView
    lateinit var tvAssociatedController: TextView
    lateinit var ivBat: ImageView
    lateinit var tvBatTitle: TextView
    lateinit var tvControllerName: TextView

    lateinit var tvDeviceAddress: TextView
    lateinit var tvDeviceAddressTitle: TextView
    lateinit var tvRelayComm: TextView
    lateinit var viewLine: View
    lateinit var rlName: RelativeLayout
    lateinit var rlDisplacement: RelativeLayout
    lateinit var rlAssociatedController: RelativeLayout
    lateinit var rlRelayComm: RelativeLayout
    lateinit var cbRelayComm: CheckBox
    lateinit var btnDelete: ImageButton
    lateinit var ivChevron4: ImageView
    lateinit var ivChevron3: ImageView
    lateinit var ivChevron2: ImageView
    lateinit var ivChevron1: ImageView
    lateinit var btnBack: ImageButton
    lateinit var tvCustomization: TextView
    lateinit var rlCustomization: RelativeLayout
    lateinit var ivRssiTitleHelp: ImageView
    lateinit var ivRssi: ImageView
    /**
     * Written by refreshDeviceInfo and read by the associated-controller row's click handler,
     * which does nothing while this is false.
     */
    var hasController: Boolean = false

    /**
     * Guards the paired update of hasController and the controller-related views inside
     * refreshDeviceInfo.
     */
    val lock = Any()

    override fun initData() {
        ClickBinder.bind(btnBack) {
            popBackStack()
        }
        ClickBinder.bind(rlName) {
            // Permission check used by every edit action: the user must be the owner or have
            // rightCode 1. A null home fails both comparisons and the tap is ignored.
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                // A null mainDevice also fails this test, so the gateway-disabled hint is shown
                // instead of the rename dialog.
                if (mainDevice?.enabled != 1) {
                    UtilityHelper.dispatchResult(
                        TextManager.lookup,
                        StringKey.GATEWAY_DISABLE_HINT
                    )
                } else {
                    val device = subDevice
                    if (device != null) {
                        val title = TextManager.lookup.getText(StringKey.DEVICE_NAME)
                        val hint = TextManager.lookup.getText(StringKey.ENTER_VALUE_HINT)
                            .replace("[name]", title)

                        val builder = EditDialog.DialogBuilder(appContext)
                        builder.dialog.nameView.text = title
                        builder.setHint(hint)
                        builder.setAllowedChars()
                        // Prefills the current name, or an empty field when the name is null.
                        builder.setEditText(device.name ?: "")
                        builder.setConfirmListener(
                            TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                            SensorRenameListener(
                                hint,
                                this@SensorSettingsFragment,
                                device
                            )
                        )
                        builder.dialog.show()
                    }
                }
            }
        }
      ClickBinder.bind(rlCustomization) {
          if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
              if (mainDevice?.enabled != 1) {
                  UtilityHelper.dispatchResult(
                      TextManager.lookup,
                      StringKey.GATEWAY_DISABLE_HINT
                  )
              } else {
                  // With no cached sub-device the tap does nothing; otherwise SensorStyleFragment
                  // gets the same MID and addr plus the product code.
                  subDevice?.also { device ->
                      val arguments = Bundle().apply {
                          putString("MID", mid)
                          putInt("addr", deviceAddr)
                          putInt("pCode", device.pcode)
                      }
                      startFragment(SensorStyleFragment().apply {
                          this.arguments = arguments
                      })
                  }
              }
          }
      }
        // Builds the hint dialog with the signal-strength text and then shows it with an OK
        // button.
        ClickBinder.bind(ivRssiTitleHelp) {
            val dialog = HintDialog.DialogBuilder(appContext).also {
                MiscUtils.showHintDialog(
                    TextManager.lookup,
                    StringKey.SIGNAL_STRENGTH_HINT,
                    it
                )
            }
            app.device.CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, dialog, false)
        }
        ClickBinder.bind(rlDisplacement) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled != 1) {
                    UtilityHelper.dispatchResult(
                        TextManager.lookup,
                        StringKey.GATEWAY_DISABLE_HINT
                    )
                } else {
                    val device = subDevice
                    // Falls back to model code 0 when no sub-device is cached; the presenter is
                    // called only if a model with a non-null code is found.
                    val modelCode = if (device != null) device.modelCode else 0
                    val model = GlobalModelUtils.findModelByModelCode(modelCode)
                    if (model != null) {
                        val code = model.code
                        if (code != null) {
                            val current = subDevice
                            if (current != null) {
                                // The presenter's disposable is kept in the base class's
                                // disposable field.
                                disposable = presenter.fetchProductGroups(current.modelCode, code)
                            }
                        }
                    }
                }
            }
        }
        // Uses a touch listener that always returns true, so the CheckBox never toggles itself.
        // Its checked state changes only when refreshDeviceInfo reads the device param back.
        cbRelayComm.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // This runs for every touch event, before any action filtering, and the event is
                // consumed.
                if (mainDevice?.enabled != 1) {
                    UtilityHelper.dispatchResult(
                        TextManager.lookup,
                        StringKey.GATEWAY_DISABLE_HINT
                    )
                    return true
                }
                if (event.action == MotionEvent.ACTION_UP) {
                    if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                        // The new relay setting is applied to a copy and only sent once the user confirms
                        val targetState = !cbRelayComm.isChecked
                        val newDevice: SubDevice? = subDevice?.copy()
                        // The target is the opposite of what is shown. Example: the box is
                        // checked, so targetState is false, "00" goes into the copy and the OFF
                        // hint is used; unchecked gives "01" and the ON hint.
                        val messageKey = if (targetState) {
                            newDevice?.setRelayCommParam("01")
                            StringKey.SENSOR_SETTINGS_RELAY_COMMUNICATION_ON_HINT
                        } else {
                            newDevice?.setRelayCommParam("00")
                            StringKey.SENSOR_SETTINGS_RELAY_COMMUNICATION_OFF_HINT
                        }

                        val message = TextManager.lookup.getText(messageKey)
                        VibratorUtils.vibrate(appContext)
                        HintDialog.DialogBuilder(appContext).apply {
                            setHintText(message)
                            setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                                // Home and device are read again at confirm time. The copy's param
                                // is sent as the new value, while the cached device is passed
                                // alongside it.
                                val device = subDevice
                                val home = Business.mHome
                                if (device != null && home != null && home.hid != null) {
                                    val mainDeviceIotId = mainDevice?.iotId
                                    if (mainDeviceIotId != null && newDevice != null) {
                                        val param = newDevice.param
                                        if (param != null) {
                                            // hid was null-checked above, but it is a property of
                                            // another object, so it is read again with !!.
                                            presenter.updateSubDeviceParam(
                                                home.hid!!, mainDeviceIotId,
                                                param, device
                                            )
                                        }
                                    }
                                }
                            }
                        }.fitHintGravity(false).show()
                    }
                }

                return true
            }

        })

        ClickBinder.bind(rlAssociatedController) {
        // Opens the controller page only when refreshDeviceInfo found a linked controller.
        if (hasController) {
            val args = Bundle().apply {
                putString("MID", mid)
                putInt("addr", deviceAddr)
            }
            startFragment(SensorAssociatedControllerFragment().apply {
                arguments = args
            })
        }
    }

        ClickBinder.bind(btnDelete) {
           // The confirm button hands the unbind to SensorUnbindListener; onDeleteDone closes the
           // activity once the presenter reports success.
           val builder = HintDialog.DialogBuilder(appContext)
           MiscUtils.showHintDialog(TextManager.lookup, StringKey.DEL_DEVICE_HINT, builder)
           val confirmText = TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
           builder.setConfirmListener(confirmText, SensorUnbindListener(this@SensorSettingsFragment))
           builder.fitHintGravity(false).show()
        }
    }

    override fun initView() {
        // The presenter is created here and its view is attached; onResume attaches the view again
        // each time the fragment comes back.
        presenter = SubDeviceModel()
        this.presenter.view = this
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvName = requireView().findViewById(R.id.tvName)
        tvRssi = requireView().findViewById(R.id.tvRssi)
        tvFirmwareVer = requireView().findViewById(R.id.tvFirmwareVer)
        tvNameTitle = requireView().findViewById(R.id.tvNameTitle)
        tvDeviceModel = requireView().findViewById(R.id.tvDeviceModel)
        tvDeviceId = requireView().findViewById(R.id.tvDeviceId)
        tvDisplacement = requireView().findViewById(R.id.tvDisplacement)
        tvFirmwareVerTitle = requireView().findViewById(R.id.tvFirmwareVerTitle)
        tvRssiTitle = requireView().findViewById(R.id.tvRssiTitle)
        tvDeviceModelTitle = requireView().findViewById(R.id.tvDeviceModelTitle)
        tvDeviceIdTitle = requireView().findViewById(R.id.tvDeviceIdTitle)
        tvAssociatedController = requireView().findViewById(R.id.tvAssociatedController)
        ivBat = requireView().findViewById(R.id.ivBat)
        tvBatTitle = requireView().findViewById(R.id.tvBatTitle)
        tvControllerName = requireView().findViewById(R.id.tvControllerName)
        tvDeviceAddress = requireView().findViewById(R.id.tvDeviceAddress)
        tvDeviceAddressTitle = requireView().findViewById(R.id.tvDeviceAddressTitle)
        tvRelayComm = requireView().findViewById(R.id.tvRelayComm)
        viewLine = requireView().findViewById(R.id.viewLine)
        rlName = requireView().findViewById(R.id.rlName)
        rlDisplacement = requireView().findViewById(R.id.rlDisplacement)
        rlAssociatedController = requireView().findViewById(R.id.rlAssociatedController)
        rlRelayComm = requireView().findViewById(R.id.rlRelayComm)
        cbRelayComm = requireView().findViewById(R.id.cbRelayComm)
        btnDelete = requireView().findViewById(R.id.btnDelete)
        ivChevron2 = requireView().findViewById(R.id.ivChevron2)
        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        btnBack = requireView().findViewById(R.id.btnBack)
        ivChevron3 = requireView().findViewById(R.id.ivChevron3)
        ivChevron4 = requireView().findViewById(R.id.ivChevron4)
        tvCustomization = requireView().findViewById(R.id.tvCustomization)
        rlCustomization = requireView().findViewById(R.id.rlCustomization)
        ivRssiTitleHelp = requireView().findViewById(R.id.ivRssiTitleHelp)
        ivRssi = requireView().findViewById(R.id.ivRssi)

        // SRC_IN keeps the delete icon's shape (its alpha) and replaces all of its colour with the
        // theme colour.
        val color = ThemeColors.getColor(appContext, 1)
        this.btnDelete.setColorFilter(
            PorterDuffColorFilter(
                color,
                PorterDuff.Mode.SRC_IN
            )
        )
        // First fill from the sub-device cached in onCreate; refreshDeviceInfo redraws these same
        // fields in onResume.
        tvName.setText(subDevice?.displayName)
        tvDeviceId.setText(subDevice?.did)
        // Picks the model text: a non-empty displayModel wins, an empty one falls back to model,
        // and a null one shows nothing. Example: displayModel "" with model "X" shows "X".
        tvDeviceModel.setText(subDevice?.displayModel.let {
            if (it != null) {
                if (it.isEmpty()) {
                    subDevice?.model
                } else {
                    it
                }
            } else {
                null
            }
        })
        // A null sub-device makes this show the text "null", because toString on a null receiver
        // returns that string.
        tvDeviceAddress.setText(subDevice?.addr.toString())
    }

    override fun getLayoutId2(): Int =
        R.layout.fragment_sensor_settings

    /**
     * Reads steps[0], so the config must hold at least one step. It stops silently if the main
     * device is no longer known, and otherwise starts SmartConfigActivity on
     * AddSubDeviceStepFragment with branch 1, the step and config, and the device ids. The device
     * id falls back to "0".
     */
    override fun onConfig(addDeviceConfigBean: AddDeviceConfigBean) {
        val addDeviceStep = addDeviceConfigBean.steps[0]
        val mainDevice = Business.getMainDevice(mid) ?: return

        val arguments = CommonUtils.createIntBundle("add_device_branch", 1).apply {
            CommonUtils.putStepAndConfig(
                addDeviceStep, this,
                "add_device_step", "add_device_config", addDeviceConfigBean
            )
            putString("MID", mainDevice.mid)
            putString("iot_id", mainDevice.iotId)
            putString("device_id", subDevice?.did ?: "0")
        }

        startActivity(
            QMUIFragmentActivity.intentOf(
                appContext, SmartConfigActivity::class.java,
                AddSubDeviceStepFragment::class.java, arguments
            )
        )
    }

    /**
     * Delivered on the main thread by EventBus; only messages that ViewUtilsKt.matchesMode accepts
     * for "msg"/"multi" are handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (ViewUtilsKt.matchesMode(msg, "msg", "multi")) {
            when (msg.action) {
                Action.UPDATE_STATUS_CHANGE,
                Action.UPDATE_STATUS_COMPLETE -> {
                    // Status change or completion reloads and redraws the device after the current
                    // animation ends.
                    runAfterAnimation(Runnable {
                        //刷新操作
                        refreshDeviceInfo()
                    })
                }

                Action.UPDATE_HOME_FRAGMENT -> {
                    // A home refresh closes this page after the current animation, rather than
                    // redrawing it.
                    runAfterAnimation(Runnable { popBackStack() })
                }
                else -> {}
            }
        }
    }

    /**
     * Reloads the cached devices and redraws every value field. If the main device or the
     * sub-device is gone, the hosting activity is finished, but the rest of the method still runs
     * with the null values.
     */
    fun refreshDeviceInfo() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
           HostUtils.getBaseActivity(this)?.finish()
        } else {
            subDevice = Business.getSubDevice(mid, deviceAddr)
            if (subDevice == null) {
                HostUtils.getBaseActivity(this)?.finish()
            }
        }

        this.tvName.setText(subDevice?.displayName)
        this.tvDeviceId.setText(subDevice?.did)
        this.tvDeviceModel.setText(subDevice?.displayModel.let {
            if (it != null) {
                if (it.isEmpty()) {
                    subDevice?.model
                } else {
                    it
                }
            } else {
                null
            }
        })
        this.tvDeviceAddress.setText(subDevice?.addr.toString())
        // This local lookup shadows the field, so the controller check below works on its own
        // fresh result.
        val mainDevice = Business.getMainDevice(mid)

        if (mainDevice != null) {
            val relatedChannel = Business.getControllerByLinked(mainDevice, deviceAddr)
            // A non-empty list of linked controllers shows the chevron and the relay-communication
            // row. An empty list shows the "none" text and hides both, so relay communication can
            // only be toggled when a controller is linked.
            if (relatedChannel.isNotEmpty()) {
                synchronized(this.lock) {
                    this.hasController = true
                    this.tvControllerName.setText("")
                    this.ivChevron4.visibility = View.VISIBLE
                    this.rlRelayComm.visibility = View.VISIBLE
                }
            } else {
                synchronized(this.lock) {
                    this.hasController = false
                    val defaultText = TextManager.lookup.getText(StringKey.DEVICE_BAT_NONE)
                    tvControllerName.text = defaultText
                    this.ivChevron4.visibility = View.GONE
                    this.rlRelayComm.visibility = View.GONE
                }
            }
        }

        // Checked when param is non-empty and relayCommParam is not "00". Example: param "ab" with
        // relay "01" is checked, and with "00" unchecked. A null relayCommParam is not equal to
        // "00", so it also counts as checked.
        val hasParam = subDevice?.param.let {
            !it.isNullOrEmpty()
        } && !subDevice?.relayCommParam.equals("00")
        cbRelayComm.setChecked(hasParam)

        val curHome = Business.getMainDevicePanel(Business.deviceList, mid)
        // Live signal and battery are shown only when both the sub-device panel and its
        // main-device panel report isTakeOn.
        if (devicePanel?.isTakeOn == true && curHome?.isTakeOn == true) {
            // With isDpStatus the panel's rssi is shown as it is; otherwise it first goes through
            // ExceptionUtil.convertRssi.
            var rssi: Int =
                if (devicePanel!!.isDpStatus) devicePanel!!.rssi else ExceptionUtil.convertRssi(devicePanel!!.rssi)
            this.ivRssi.setSignalStrength(rssi, SignalType.RF)
            val rssi2 = devicePanel!!.rssi2
            // A second reading is appended after a slash. Example: rssi -60 and rssi2 "-70" give
            // "-60/-70dBm", and an empty rssi2 gives "-60dBm".
            val rssiStr2 = if (rssi2.isNotEmpty()) '/' + rssi2 else ""
            tvRssi.text = "$rssi${rssiStr2}dBm"

            // Battery codes: 1 full, 2 low, 3 none. Code 0 or any other value clears the icon.
            when (devicePanel?.bat) {
                0 -> ivBat.setImageDrawable(null)
                1 -> ivBat.setImageResource(R.mipmap.img_full_battery)
                2 -> ivBat.setImageResource(R.mipmap.img_low_battery)
                3 -> ivBat.setImageResource(R.mipmap.img_no_battery)
                else -> ivBat.setImageDrawable(null)
            }
        } else {
            this.ivRssi.setSignalStrength(null, SignalType.RF)
            this.tvRssi.setText("--dBm")
            // Offline, only the "no battery" state (3) is still drawn; all other codes clear the
            // icon.
            if (devicePanel?.bat == 3) {
                this.ivBat.setImageResource(R.mipmap.img_no_battery)
            } else {
                this.ivBat.setImageDrawable(null)
            }
        }
        tvFirmwareVer.setText(subDevice?.softVer)
        // Users without permission get a read-only page: delete and chevrons 1 to 3 are hidden
        // (space kept) and the checkbox is disabled. Chevron 4 is left to the controller logic
        // above.
        if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
            this.btnDelete.setVisibility(View.INVISIBLE)
            this.ivChevron1.setVisibility(View.INVISIBLE)
            this.ivChevron2.setVisibility(View.INVISIBLE)
            this.ivChevron3.setVisibility(View.INVISIBLE)
            this.cbRelayComm.setEnabled(false)
            return
        }
        // This reverses the hidden state for permitted users, since the same views may have been
        // hidden on an earlier refresh.
        this.btnDelete.setVisibility(View.VISIBLE)
        this.ivChevron1.setVisibility(View.VISIBLE)
        this.ivChevron2.setVisibility(View.VISIBLE)
        this.ivChevron3.setVisibility(View.VISIBLE)
        this.cbRelayComm.setEnabled(true)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A missing "MID" becomes an empty string and a missing "addr" becomes 0, and both are
        // used as lookup keys below.
        mid = requireArguments().getString("MID","")
        deviceAddr = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(mid)
        subDevice = Business.getSubDevice(mid, deviceAddr)
        // Looks up the status panel by main id and address, passing 1 and ZERO_CODE as the two
        // extra arguments.
        devicePanel = Business.getSubDevicePanel(
            Business.deviceList,
            mid,
            deviceAddr,
            1,
            ZERO_CODE
        )
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches the view on every resume, in case it was detached while another page was
        // shown.
        this.presenter.view = this
        ViewUtilsKt.setTextFromResult(TextManager.lookup, StringKey.SETTINGS_TITLE, this.tvTitle)
        this.tvNameTitle.setText(TextManager.lookup.getText(StringKey.DEVICE_NAME))
        this.tvCustomization.setText(TextManager.lookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION))
        this.tvDeviceIdTitle.setText(TextManager.lookup.getText(StringKey.DEVICE_ID))
        this.tvDeviceModelTitle.setText(TextManager.lookup.getText(StringKey.DEVICE_MODEL))
        this.tvDeviceAddressTitle.setText(TextManager.lookup.getText(StringKey.DEVICE_ADDRESS))

        this.tvAssociatedController.setText(TextManager.lookup.getText(StringKey.SENSOR_SETTINGS_CONTROLLER))
        this.tvRelayComm.setText(TextManager.lookup.getText(StringKey.SENSOR_SETTINGS_RELAY_COMMUNICATION))
        this.tvBatTitle.setText(TextManager.lookup.getText(StringKey.DEVICE_BAT))
        this.tvRssiTitle.setText(TextManager.lookup.getText(StringKey.DEVICE_RF_RSSI))
        this.tvFirmwareVerTitle.setText(TextManager.lookup.getText(StringKey.DEVICE_FIRMWARE_VERSION))
        this.tvDisplacement.setText(TextManager.lookup.getText(StringKey.DEVICE_DISPLACEMENT))

        // Runs after the titles are set so each resume shows current values as well as labels.
        refreshDeviceInfo()
    }

    /**
     * Presenter callback after a successful unbind; the page cannot outlive its device.
     */
    override fun onDeleteDone() {
        HostUtils.getBaseActivity(this)?.finish()
    }

    /**
     * Ignores the given string and shows the cached sub-device's display name.
     */
    override fun onNameUpdated(str: String) {
        this.tvName.setText(subDevice?.displayName)
    }

    /**
     * Presenter callback that asks for a full reload and redraw from Business.
     */
    override fun refreshDevice() {
        refreshDeviceInfo()
    }

    companion object {
        /**
         * Passed as the last argument of getSubDevicePanel in onCreate.
         */
        const val ZERO_CODE = 0
    }
}
