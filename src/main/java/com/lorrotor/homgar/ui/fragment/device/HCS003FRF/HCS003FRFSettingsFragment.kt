/*
 * Shows and edits the settings of one sub-device on a gateway, found by the "MID" and "addr"
 * arguments. onCreate reads those arguments and loadDevices looks up the gateway, the sub-device
 * and its panel from Business; initView binds views and creates the presenter; onResume writes the
 * localized labels and refreshUi fills in the values. Click handlers check the home's
 * owner/rightCode and whether the gateway is enabled, then open dialogs, push fragments or send
 * requests through the presenter. EventBus messages trigger a redraw or a reload. The RSSI request
 * is throttled by lastOperateTime and rssiOperating, which onSuccess updates.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS003FRF

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.device.AddDeviceConfigConsumer
import app.device.RequestResultHandler
import app.device.SubDeviceUpdatePresenter
import app.device.mvp.DeviceDeleteView
import app.dialog.CommonUtils
import app.dialog.MiscUtils
import app.dialog.ModeSelectDialog
import app.dispatch2.DispatchingCallback
import ext.homGarActivity
import app.helpers.TransformUtils
import app.device.CommonUtils as PromptUtils
import app.util.ExceptionUtil
import text.StringKey
import app.text.TextManager
import app.ui.adapter.dispatchResult
import app.ui.adapter.matchesMode
import app.ui.adapter.setTextFromResult
import app.ui.onClick
import theme.ThemeColors
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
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
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.runOnUiThread
import org.json.JSONObject

/**
 * Implements DeviceDeleteView, so onDeleteConfig, onSuccess, refresh and onDeleted are overrides
 * the presenter side can call back into, besides the lifecycle hooks.
 */
class HCS003FRFSettingsFragment : BaseMvpFragment<SubDeviceUpdatePresenter>(), DeviceDeleteView {

  /**
   * Bound in initView; being lateinit, they throw if initData or onResume read them before
   * initView has run.
   */
  private lateinit var titleView: TextView
  private lateinit var nameView: TextView
  private lateinit var rssiView: TextView
  private lateinit var firmwareVerView: TextView
  private lateinit var nameTitleView: TextView
  private lateinit var customizationView: TextView
  private lateinit var deviceModelView: TextView
  private lateinit var deviceIdView: TextView
  private lateinit var displacementView: TextView
  private lateinit var firmwareVerTitleView: TextView
  private lateinit var rssiTitleView: TextView
  private lateinit var deviceModelTitleView: TextView
  private lateinit var deviceIdTitleView: TextView
  private lateinit var powerOnStateTitleView: TextView
  private lateinit var powerOnStateView: TextView
  private lateinit var deviceAddressView: TextView
  private lateinit var deviceAddressTitleView: TextView
  private lateinit var lineView: View

  private lateinit var nameLayout: RelativeLayout
  private lateinit var customizationLayout: RelativeLayout
  private lateinit var displacementLayout: RelativeLayout
  private lateinit var powerOnStateLayout: RelativeLayout

  private lateinit var deleteButton: ImageButton

  /**
   * The four chevrons and the delete button are shown or hidden together in refreshUi according to
   * the user's permission.
   */
  private lateinit var chevron4View: ImageView
  private lateinit var chevron3View: ImageView
  private lateinit var chevron2View: ImageView
  private lateinit var chevron1View: ImageView

  private lateinit var backButton: ImageButton

  private lateinit var rssiTitleHelpView: ImageView

  private lateinit var rssiIconView: ImageView
  private lateinit var rssiLayout: LinearLayout

  /**
   * Sub-device address read from the "addr" argument; paired with mid for every Business lookup
   * and sent in the RSSI request body.
   */
  @JvmField var addr = 0

  /**
   * Gateway id from the "MID" argument, "" if absent; also the key for the gateway and panel
   * lookups.
   */
  private var mid = ""
  /**
   * Re-read by each loadDevices call; a null result there finishes the host activity, and the rest
   * of the code reads them through safe calls.
   */
  @JvmField var mainDevice: MainDevice? = null
  private var subDevice: SubDevice? = null
  private var devicePanel: DevicePanel? = null

  /**
   * Server-adjusted seconds of the last RSSI request that completed (set in onSuccess), passed to
   * Business.canOperateRssi to throttle taps.
   */
  private var lastOperateTime = 0L
  private var rssiOperating = false

  /**
   * Wires all click handlers; each edit action repeats the same gate: owner == 1 or rightCode ==
   * 1, then an enabled gateway.
   */
  override fun initData() {
    backButton.onClick {
      popBackStack()
    }
    nameLayout.onClick {
      // With mHome null both comparisons are true, so the tap is ignored just as for a user with
      // no rights.
      if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
        return@onClick
      }

      // A null mainDevice also fails this test (null != 1) and shows the gateway-disabled hint.
      if (mainDevice?.enabled != 1) {
        TextManager.dispatchResult(StringKey.GATEWAY_DISABLE_HINT)
      } else {
        val subDevice = this.subDevice ?: return@onClick
        val deviceNameText = TextManager.getText(StringKey.DEVICE_NAME)
        // Fills the "[name]" placeholder of the generic hint with the localized device-name label,
        // e.g. "Enter [name]" becomes "Enter Device name".
        val tipText = TextManager.getText(StringKey.ENTER_VALUE_HINT).replace(
            "[name]",
            deviceNameText
        )
        val editDialogBuilder = EditDialog.DialogBuilder(appContext).apply {
          dialog.titleView.text = deviceNameText
          setHint(tipText)
          setAllowedChars()
          // Pre-fills the current name, or an empty field when the device has none.
          setContent(subDevice.name ?: "")
          val confirmString = TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)
          setConfirmListener(confirmString, RenameSubDeviceHandler(tipText, subDevice, this@HCS003FRFSettingsFragment))
        }
        editDialogBuilder.dialog.show()
      }
    }
    customizationLayout.onClick {
      if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
        return@onClick
      }

      if (mainDevice?.enabled != 1) {
        TextManager.dispatchResult(StringKey.GATEWAY_DISABLE_HINT)
      } else {
        // Uses the same "MID"/"addr" keys this fragment reads in onCreate.
        val bundle = Bundle().apply {
          putString("MID", mid)
          putInt("addr", addr)
        }
        val styleFragment = HCS003FRFStyleFragment()
        styleFragment.arguments = bundle
        startFragment(styleFragment)
      }
    }
    powerOnStateLayout.onClick {
      if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
        return@onClick
      }

      if (mainDevice?.enabled != 1) {
        TextManager.dispatchResult(StringKey.GATEWAY_DISABLE_HINT)
      } else {
        subDevice?.let { subDevice ->
          val portParam = subDevice.getPortParamByPort(1)
          // Port 1's parameter decides the dialog's starting choice: "01" gives 1, while "" or
          // "00" give 0.
          val isOn = if (portParam.isNotEmpty() && portParam != "00") 1 else 0
          ModeSelectDialog(appContext, 1, isOn, PortParamUpdater(subDevice, this)).show()
        }
      }
    }
    // Only shows a help text, so no permission or gateway check is done.
    rssiTitleHelpView.onClick {
      HintDialog.DialogBuilder(appContext).apply {
        MiscUtils.showHintDialog(TextManager, StringKey.SIGNAL_STRENGTH_HINT, this)
        PromptUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, this, false)
      }
    }
    displacementLayout.onClick {
      if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
        return@onClick
      }

      if (mainDevice?.enabled != 1) {
        TextManager.dispatchResult(StringKey.GATEWAY_DISABLE_HINT)
      } else {
        // With no sub-device the model code falls back to 0; if no child product or product code
        // is found for it, the tap does nothing.
        val modelCode = subDevice?.modelCode ?: 0
        val childProduct = GlobalModelUtils.findChildProductByModelCode(modelCode)
        val productCode = childProduct?.code
        if (productCode != null) {
          subDevice?.let { device ->
            val deviceModelCode = device.modelCode
            presenter.view?.showLoading()
            disposable = ServiceGenerator.createHomgarService(Business.mToken)
                .productGroupDistribution(Business.language, productCode)
                .configuration()
                .`as`(presenter.view!!.bindAutoDispose())
                .subscribe(AddDeviceConfigConsumer(presenter, deviceModelCode), RequestResultHandler(presenter, 1))
          }
        }
      }
    }
    // No permission check here; refreshUi makes the button INVISIBLE for users without rights, and
    // invisible views receive no clicks.
    deleteButton.onClick {
      val builder = HintDialog.DialogBuilder(appContext).apply {
        MiscUtils.showHintDialog(TextManager, StringKey.DEL_DEVICE_HINT, this)
        val confirmString = TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)
        setConfirmButton(confirmString, DeleteSubDeviceHandler(this@HCS003FRFSettingsFragment))
      }
      builder.create(false).show()
    }
    rssiLayout.onClick {
      if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
        return@onClick
      }

      // Gateway and gateway panel are fetched fresh from Business rather than taken from the
      // fields, so the check reflects the current device list.
      val main = Business.getMainDevice(mid)
      val mainDevicePanel = Business.getMainDevicePanel(Business.getDeviceList(), mid)
      // Checks run in order: disabled gateway, then offline (either panel missing or not taken on,
      // since null != true), then throttled or already in flight; only when all pass is a request
      // sent.
      if (main?.enabled != 1) {
        TextManager.dispatchResult(StringKey.GATEWAY_DISABLE_HINT)
      } else if (devicePanel?.isTakeOn != true || mainDevicePanel?.isTakeOn != true) {
        TextManager.dispatchResult(StringKey.DEVICE_OFFLINE)
      } else if (!Business.canOperateRssi(lastOperateTime) || rssiOperating) {
        TextManager.dispatchResult(StringKey.FREQUENTLY_OPERATE_HINT)
      } else {
        // The flag is set before the request goes out, so further taps report
        // FREQUENTLY_OPERATE_HINT until onSuccess clears it.
        rssiOperating = true
        presenter.view?.showLoading()
        val rssiMainDevice = Business.getMainDevice(mid)
        val jsonObject = JSONObject()
        jsonObject.put("mid", mid)
        jsonObject.put("addr", addr)
        jsonObject.put("code", 6)
        jsonObject.put("param", "")
        // org.json drops a key whose value is null, so a missing gateway sends no deviceName or
        // productKey.
        jsonObject.put("deviceName", rssiMainDevice?.deviceName)
        jsonObject.put("productKey", rssiMainDevice?.productKey)
        val body = jsonObject.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        presenter.client.notificationSubDevice(body)
            .configuration()
            .`as`(presenter.view!!.bindAutoDispose())
            .subscribe(RequestResultHandler(presenter, 0), DispatchingCallback(presenter, 22))
      }
    }
  }

  /**
   * Creates the presenter before binding views, so presenter.view is set for every later handler.
   */
  override fun initView() {
    presenter = SubDeviceUpdatePresenter()
    presenter.view = this
    titleView = requireView().findViewById(R.id.tvTitle)
    nameView = requireView().findViewById(R.id.tvName)
    rssiView = requireView().findViewById(R.id.tvRssi)
    firmwareVerView = requireView().findViewById(R.id.tvFirmwareVer)
    nameTitleView = requireView().findViewById(R.id.tvNameTitle)
    deviceModelView = requireView().findViewById(R.id.tvDeviceModel)
    deviceIdView = requireView().findViewById(R.id.tvDeviceId)
    displacementView = requireView().findViewById(R.id.tvDisplacement)
    firmwareVerTitleView = requireView().findViewById(R.id.tvFirmwareVerTitle)
    rssiTitleView = requireView().findViewById(R.id.tvRssiTitle)
    deviceModelTitleView = requireView().findViewById(R.id.tvDeviceModelTitle)
    deviceIdTitleView = requireView().findViewById(R.id.tvDeviceIdTitle)
    powerOnStateTitleView = requireView().findViewById(R.id.tvPowerOnStateTitle)
    powerOnStateView = requireView().findViewById(R.id.tvPowerOnState)
    deviceAddressView = requireView().findViewById(R.id.tvDeviceAddress)
    deviceAddressTitleView = requireView().findViewById(R.id.tvDeviceAddressTitle)
    lineView = requireView().findViewById(R.id.viewLine)

    nameLayout = requireView().findViewById(R.id.rlName)
    displacementLayout = requireView().findViewById(R.id.rlDisplacement)
    customizationView = requireView().findViewById(R.id.tvCustomization)
    customizationLayout = requireView().findViewById(R.id.rlCustomization)
    powerOnStateLayout = requireView().findViewById(R.id.rlPowerOnState)
    deleteButton = requireView().findViewById(R.id.btnDelete)

    chevron4View = requireView().findViewById(R.id.ivChevron4)
    chevron3View = requireView().findViewById(R.id.ivChevron3)
    chevron2View = requireView().findViewById(R.id.ivChevron2)
    chevron1View = requireView().findViewById(R.id.ivChevron1)
    backButton = requireView().findViewById(R.id.btnBack)
    rssiTitleHelpView = requireView().findViewById(R.id.ivRssiTitleHelp)

    rssiIconView = requireView().findViewById(R.id.ivRssi)
    rssiLayout = requireView().findViewById(R.id.llRssi)

    // Tints the delete icon with theme color 1 using SRC_IN, which keeps the icon's shape and
    // replaces its color.
    val buttonColorInt = ThemeColors.getColor(appContext, 1)
    val buttonColorFilter = PorterDuffColorFilter(buttonColorInt, PorterDuff.Mode.SRC_IN)
    deleteButton.colorFilter = buttonColorFilter
  }

  /**
   * Reads steps[0], so the config must hold at least one step or this throws.
   */
  override fun onDeleteConfig(addDeviceConfigBean: AddDeviceConfigBean) {
    val addDeviceStep = addDeviceConfigBean.steps[0]
    // If the gateway is no longer known, nothing is opened.
    Business.getMainDevice(mid)?.let {
      val args = CommonUtils.createIntBundle("add_device_branch", 1).apply {
        CommonUtils.putStepAndConfig(addDeviceStep, this, "add_device_step", "add_device_config", addDeviceConfigBean)
        putString("MID", it.mid)
        putString("iot_id", it.iotId)
        // Falls back to "0" when the sub-device or its did is missing.
        putString("device_id", subDevice?.did ?: "0")
      }
      // Opens SmartConfigActivity hosting AddSubDeviceStepFragment with the branch, first step,
      // config and gateway ids in its arguments.
      val intent = QMUIFragmentActivity.intentOf(
          appContext,
          SmartConfigActivity::class.java,
          AddSubDeviceStepFragment::class.java,
          args
      )
      startActivity(intent)
    }
  }

  /**
   * Delivered on the main thread; any message that does not match mode "msg"/"multi" is ignored.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun dealEventMsg(message: EventMsg) {
    if (!message.matchesMode("msg", "multi")) {
      return
    }
    if (message.action == Action.UPDATE_STATUS_CHANGE || message.action == Action.UPDATE_STATUS_COMPLETE) {
      // Status updates redraw everything through refreshUi, which also reloads the devices first.
      appContext.runOnUiThread { refreshUi() }
    } else if (message.action == Action.UPDATE_HOME_FRAGMENT) {
      // A home update only reloads the fields after the running animation; the views are not
      // redrawn here.
      runAfterAnimation { loadDevices() }
    }
  }

  /**
   * Stamps the throttle time and re-enables RSSI taps; e.g. a local clock of 1000 s with
   * apiTimeDiff 5 stores 1005.
   */
  override fun onSuccess() {
    lastOperateTime = System.currentTimeMillis() / 1000 + Business.apiTimeDiff
    rssiOperating = false
  }

  /**
   * Each lookup result is stored even when null, and the first null one (gateway, sub-device, then
   * panel) finishes the host activity.
   */
  private fun loadDevices() {
    mainDevice = Business.getMainDevice(mid)
    subDevice = Business.getSubDevice(mid, addr)
    devicePanel = Business.getSubDevicePanel(Business.getDeviceList(), mid, addr, 1, 0)
    if (mainDevice == null) {
      homGarActivity()?.finish()
    } else if (subDevice == null) {
      homGarActivity()?.finish()
    } else if (devicePanel == null) {
      homGarActivity()?.finish()
    }
  }

  fun refreshUi() {
    loadDevices()
    nameView.text = subDevice?.name
    deviceIdView.text = subDevice?.did
    val model = subDevice?.displayModel
    // displayModel is shown unless it is the empty string, in which case model is used: "" gives
    // model, "X" gives "X", null stays null.
    deviceModelView.text = if (model != null && model.isEmpty()) subDevice?.model else model
    // With no sub-device, Kotlin's toString on null shows the text "null".
    deviceAddressView.text = subDevice?.addr.toString()

    val mainDevicePanel = Business.getMainDevicePanel(Business.getDeviceList(), mid)
    // Offline when either the sub-device panel or the gateway panel is missing or not taken on;
    // the icon then gets no strength and the text "--dBm".
    if (devicePanel?.isTakeOn != true || mainDevicePanel?.isTakeOn != true) {
      rssiIconView.setSignalStrength(null, SignalType.RF)
      rssiView.text = "--dBm"
    } else {
      var mainRssi = devicePanel!!.rssi
      // When the panel is not in dp-status mode, its raw reading is passed through
      // ExceptionUtil.convertRssi before display.
      if (!devicePanel!!.isDpStatus) {
        mainRssi = ExceptionUtil.convertRssi(mainRssi)
      }
      rssiIconView.setSignalStrength(mainRssi, SignalType.RF)
      val rssi2 = devicePanel!!.rssi2
      // A second reading is added only when rssi2 is non-empty, built by TransformUtils.concatChar
      // with '/'; otherwise the text is the main value plus "dBm", e.g. -60 gives "-60dBm".
      val secondRssi2 = if (rssi2.isNotEmpty()) TransformUtils.concatChar('/', rssi2) else ""
      rssiView.text = "$mainRssi${secondRssi2}dBm"
    }

    firmwareVerView.text = subDevice?.softVer
    val isOwner = Business.mHome?.owner == 1
    val hasRight = Business.mHome?.rightCode == 1
    // Users who are neither owner nor holders of rightCode 1 lose the chevrons and delete button;
    // the layouts' own handlers reject their taps as well.
    if (!isOwner && !hasRight) {
      chevron1View.setVisibility(View.INVISIBLE)
      chevron2View.setVisibility(View.INVISIBLE)
      chevron3View.setVisibility(View.INVISIBLE)
      chevron4View.setVisibility(View.INVISIBLE)
      deleteButton.setVisibility(View.INVISIBLE)
    } else {
      chevron1View.setVisibility(View.VISIBLE)
      chevron2View.setVisibility(View.VISIBLE)
      chevron3View.setVisibility(View.VISIBLE)
      chevron4View.setVisibility(View.VISIBLE)
      deleteButton.setVisibility(View.VISIBLE)
    }

    // Port 1's parameter is parsed as hex: "00" (also the fallback with no sub-device) shows Off,
    // "0A" is 10 and shows On.
    val portParam = subDevice?.getPortParamByPort(1) ?: "00"
    try {
      val number = portParam.toInt(16)
      if (number == 0) {
        powerOnStateView.text = TextManager.getText(StringKey.STATE_OFF)
      } else {
        powerOnStateView.text = TextManager.getText(StringKey.STATE_ON)
      }
    } catch (e: NumberFormatException) {
      e.printStackTrace()
      TextManager.setTextFromResult(StringKey.STATE_OFF, powerOnStateView)
    }
  }

  /**
   * requireArguments throws when the fragment is created without arguments; a missing "addr" reads
   * as 0.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val arg = requireArguments()
    mid = arg.getString("MID", "")
    addr = arg.getInt("addr")
    // Loads devices early so a missing gateway, sub-device or panel finishes the activity before
    // the views are drawn.
    loadDevices()
  }

  override fun onResume() {
    super.onResume()
    // Sets the presenter's view again on every resume so callbacks reach this fragment.
    presenter.view = this
    // Labels are written on each resume so they follow the current TextManager strings; refreshUi
    // then fills in the values.
    TextManager.setTextFromResult(StringKey.SETTINGS_TITLE, titleView)
    nameTitleView.text = TextManager.getText(StringKey.DEVICE_NAME)
    customizationView.text = TextManager.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
    deviceIdTitleView.text = TextManager.getText(StringKey.DEVICE_ID)
    deviceModelTitleView.text = TextManager.getText(StringKey.DEVICE_MODEL)
    deviceAddressTitleView.text = TextManager.getText(StringKey.DEVICE_ADDRESS)
    powerOnStateTitleView.text = TextManager.getText(StringKey.WIFI_SOCKET_POWER_ON_STATE)
    rssiTitleView.text = TextManager.getText(StringKey.DEVICE_RF_RSSI)
    firmwareVerTitleView.text = TextManager.getText(StringKey.DEVICE_FIRMWARE_VERSION)
    displacementView.text = TextManager.getText(StringKey.DEVICE_DISPLACEMENT)
    refreshUi()
  }

  override fun getLayoutId2(): Int {
    return R.layout.fragment_hcs003frf_settings
  }

  /**
   * View callback; redraws through refreshUi, which also reloads the devices.
   */
  override fun refresh() {
    refreshUi()
  }

  /**
   * After a successful delete the host activity is finished, leaving this screen.
   */
  override fun onDeleted() {
    homGarActivity()?.finish()
  }

  companion object {
    const val ZERO_VALUE = 0
  }
}
