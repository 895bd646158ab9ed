/*
 * Shows and edits the settings of one sub-device, found by the gateway id mid and the address
 * deviceAddr. onCreate reads both keys from the arguments and looks up the main device, the
 * sub-device and its status panel in Business. initView binds the views and fills the static
 * fields, onResume sets the localized titles and calls refreshDeviceInfo, and initData wires the
 * row clicks. EventBus messages either refresh the screen or close it, and the presenter calls
 * back through onRenamed, onConfig and onSubDeviceDeleted. Every editing row checks the same
 * owner-or-right-code rule that refreshDeviceInfo uses to show or hide the chevrons and the delete
 * button.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS999FRF

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SignalType
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.setSignalStrength
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.device.DeviceCorrectionFragment
import com.lorrotor.homgar.ui.fragment.device.WarningSettingsFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity

import app.activity.ReactViewUtils.getHomGarActivity
import common.applyText
import app.ui.adapter.ViewUtilsKt.matchesMode
import text.showToast
import app.device.mvp.SettingsView
import app.device.CommonUtils.showHintDialog as confirm
import app.dialog.CommonUtils.createIntBundle
import helper.getRightCode
import app.dialog.CommonUtils.putStepAndConfig
import app.dialog.showHintDialog
import text.StringKey
import app.text.TextManager
import app.device.DeviceActionPresenter
import app.util.ExceptionUtil
import listener.click
import theme.getThemeColor

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.runOnUiThread

class HCS999FRFSettingsFragment : BaseMvpFragment<DeviceActionPresenter>(), SettingsView {
  companion object {
    const val ZERO = 0
  }

  private lateinit var titleView: TextView
  private lateinit var nameView: TextView
  private lateinit var rssiView: TextView
  private lateinit var firmwareVerView: TextView
  private lateinit var nameTitleView: TextView
  private lateinit var deviceModelView: TextView
  private lateinit var deviceIdView: TextView
  private lateinit var displacementView: TextView
  private lateinit var createVd201View: TextView
  private lateinit var customizationView: TextView
  private lateinit var firmwareVerTitleView: TextView
  private lateinit var rssiTitleView: TextView
  private lateinit var deviceModelTitleView: TextView
  private lateinit var deviceIdTitleView: TextView
  private lateinit var batteryImage: ImageView
  private lateinit var batTitleView: TextView
  private lateinit var deviceAddressView: TextView
  private lateinit var deviceAddressTitleView: TextView

  private lateinit var nameLayout: RelativeLayout
  private lateinit var displacementLayout: RelativeLayout
  private lateinit var customizationLayout: RelativeLayout
  private lateinit var createVd201Layout: RelativeLayout

  private lateinit var deleteButton: ImageButton
  private lateinit var chevron4: ImageView
  private lateinit var chevron3: ImageView
  private lateinit var chevron2: ImageView
  private lateinit var chevron1: ImageView
  private lateinit var backButton: ImageButton
  private lateinit var warningView: TextView
  private lateinit var warningLayout: RelativeLayout
  private lateinit var chevron5: ImageView
  private lateinit var correctionLayout: RelativeLayout
  private lateinit var correctionView: TextView
  private lateinit var chevron6: ImageView
  private lateinit var rssiHelpIcon: ImageView
  private lateinit var rssiIcon: ImageView

  @JvmField var mid = ""
  @JvmField var deviceAddr = 0
  @JvmField var mainDevice: MainDevice? = null

  @JvmField var subDevice: SubDevice? = null

  /**
   * Status snapshot from getSubDevicePanel, re-read on each refreshDeviceInfo; its isTakeOn, rssi,
   * isDpStatus and bat values drive the signal and battery rows.
   */
  private var devicePanel: DevicePanel? = null

  /**
   * Creates the presenter and binds every view before any of them is used, then fills the name,
   * id, model and address from subDevice. These fields only show data if subDevice was set before
   * this runs; a null subDevice leaves them empty through the safe calls.
   */
  override fun initView() {
    presenter = DeviceActionPresenter()
    presenter.view = this
    titleView = requireView().findViewById(R.id.tvTitle)
    nameView = requireView().findViewById(R.id.tvName)
    rssiView = requireView().findViewById(R.id.tvRssi)
    firmwareVerView = requireView().findViewById(R.id.tvFirmwareVer)
    nameTitleView = requireView().findViewById(R.id.tvNameTitle)
    deviceModelView = requireView().findViewById(R.id.tvDeviceModel)
    deviceIdView = requireView().findViewById(R.id.tvDeviceId)
    displacementView = requireView().findViewById(R.id.tvDisplacement)
    createVd201View = requireView().findViewById(R.id.tvCreateVD201)
    customizationView = requireView().findViewById(R.id.tvCustomization)
    firmwareVerTitleView = requireView().findViewById(R.id.tvFirmwareVerTitle)
    rssiTitleView = requireView().findViewById(R.id.tvRssiTitle)
    deviceModelTitleView = requireView().findViewById(R.id.tvDeviceModelTitle)
    deviceIdTitleView = requireView().findViewById(R.id.tvDeviceIdTitle)
    batteryImage = requireView().findViewById(R.id.ivBat)
    batTitleView = requireView().findViewById(R.id.tvBatTitle)
    deviceAddressView = requireView().findViewById(R.id.tvDeviceAddress)
    deviceAddressTitleView = requireView().findViewById(R.id.tvDeviceAddressTitle)
    nameLayout = requireView().findViewById(R.id.rlName)
    displacementLayout = requireView().findViewById(R.id.rlDisplacement)
    customizationLayout = requireView().findViewById(R.id.rlCustomization)
    createVd201Layout = requireView().findViewById(R.id.rlCreateVD201)
    deleteButton = requireView().findViewById(R.id.btnDelete)
    chevron4 = requireView().findViewById(R.id.ivChevron4)
    chevron3 = requireView().findViewById(R.id.ivChevron3)
    chevron2 = requireView().findViewById(R.id.ivChevron2)
    chevron1 = requireView().findViewById(R.id.ivChevron1)
    backButton = requireView().findViewById(R.id.btnBack)
    warningView = requireView().findViewById(R.id.tvWarning)
    warningLayout = requireView().findViewById(R.id.rlWarning)
    chevron5 = requireView().findViewById(R.id.ivChevron5)
    correctionLayout = requireView().findViewById(R.id.rlCorrection)
    correctionView = requireView().findViewById(R.id.tvCorrection)
    chevron6 = requireView().findViewById(R.id.ivChevron6)
    rssiHelpIcon = requireView().findViewById(R.id.ivRssiTitleHelp)
    rssiIcon = requireView().findViewById(R.id.ivRssi)

    // SRC_IN keeps the icon's shape (its alpha) but paints it entirely in theme color 1.
    val color = PorterDuffColorFilter(appContext.getThemeColor(1), PorterDuff.Mode.SRC_IN)
    deleteButton.colorFilter = color

    nameView.text = subDevice?.displayName
    deviceIdView.text = subDevice?.did
    // An empty or null displayModel falls back to model.
    deviceModelView.text = subDevice?.displayModel?.let { if (it.isEmpty()) subDevice?.model else it } ?: subDevice?.model
    deviceAddressView.text = subDevice?.addr.toString()
  }

  /**
   * Only messages accepted by matchesMode(msg, "msg", "multi") are handled, and any other action
   * is ignored. Status-change and status-complete both re-run refreshDeviceInfo on the UI thread.
   * UPDATE_HOME_FRAGMENT closes the screen through onSubDeviceDeleted once the running animation
   * has finished.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun dealEventMsg(msg: EventMsg) {
    if (matchesMode(msg, "msg", "multi")) {
      when (msg.action) {
        Action.UPDATE_STATUS_CHANGE,
        Action.UPDATE_STATUS_COMPLETE -> appContext.runOnUiThread {
          refreshDeviceInfo()
        }
        Action.UPDATE_HOME_FRAGMENT -> runAfterAnimation {
          onSubDeviceDeleted()
        }
        else -> {}
      }
    }
  }

  /**
   * Re-reads the main device and sub-device each time, so edits made on other screens show up on
   * resume or after an update event. If either lookup returns null, the host activity is finished
   * and the method returns before touching any view. Past that point subDevice is non-null.
   */
  private fun refreshDeviceInfo() {
    val business = Business
    val mainDevice = business.getMainDevice(mid)
    this.mainDevice = mainDevice
    if (mainDevice == null) {
      getHomGarActivity(this)?.finish()
      return
    }
    val subDevice = business.getSubDevice(mid, deviceAddr)
    this.subDevice = subDevice
    if (subDevice == null) {
      getHomGarActivity(this)?.finish()
      return
    }

    nameView.text = subDevice.displayName
    deviceIdView.text = this.subDevice?.did
    deviceModelView.text = this.subDevice?.displayModel?.let { if (it.isEmpty()) this.subDevice?.model else it } ?: this.subDevice?.model
    deviceAddressView.text = this.subDevice?.addr.toString()
    // The fixed arguments 1 and 0 match the panel lookup in onCreate, so both places read the same
    // panel.
    devicePanel = business.getSubDevicePanel(business.deviceList, mid, deviceAddr, 1, 0)
    val mainDevicePanel = business.getMainDevicePanel(business.deviceList, mid)
    // A null panel counts as offline, because null != true. The signal is shown only when both the
    // sub-device panel and the gateway panel report isTakeOn as true.
    if (devicePanel?.isTakeOn != true || mainDevicePanel?.isTakeOn != true) {
      rssiIcon.setSignalStrength(null, SignalType.RF)
      rssiView.text = "--dBm"
      // While offline, only bat value 3 still shows an image (no battery); any other value clears
      // the image.
      if (devicePanel?.bat == 3) {
        batteryImage.setImageResource(R.mipmap.img_no_battery)
      } else {
        batteryImage.setImageDrawable(null)
      }
    } else {
      // The raw rssi is used when isDpStatus is set. Otherwise it goes through convertRssi
      // first, and the icon and label use the same value.
      val rssi = if (devicePanel!!.isDpStatus) devicePanel!!.rssi else ExceptionUtil.convertRssi(devicePanel!!.rssi)
      rssiIcon.setSignalStrength(rssi, SignalType.RF)
      rssiView.text = "${rssi}dBm"
      // Battery mapping: 1 gives full, 2 gives low and 3 gives no battery. Any other value,
      // including null, clears the image.
      when (devicePanel?.bat) {
        1 -> batteryImage.setImageResource(R.mipmap.img_full_battery)
        2 -> batteryImage.setImageResource(R.mipmap.img_low_battery)
        3 -> batteryImage.setImageResource(R.mipmap.img_no_battery)
        else -> batteryImage.setImageDrawable(null)
      }
    }
    // The firmware version comes from subDevice, not from the panel, so it is filled in even while
    // the device is offline.
    firmwareVerView.text = subDevice.softVer
    // The controls are shown only when the home owner flag is 1 or the right code is 1. INVISIBLE
    // rather than GONE keeps the row layout unchanged. This only changes what is visible; the
    // click handlers in initData check the permission again on their own. mHome must be non-null
    // here, or the !! throws.
    if (business.mHome!!.owner != 1 && business.getRightCode() != 1) {
      deleteButton.visibility = View.INVISIBLE
      chevron1.visibility = View.INVISIBLE
      chevron2.visibility = View.INVISIBLE
      chevron3.visibility = View.INVISIBLE
      chevron4.visibility = View.INVISIBLE
      chevron5.visibility = View.INVISIBLE
      chevron6.visibility = View.INVISIBLE
    } else {
      deleteButton.visibility = View.VISIBLE
      chevron1.visibility = View.VISIBLE
      chevron2.visibility = View.VISIBLE
      chevron3.visibility = View.VISIBLE
      chevron4.visibility = View.VISIBLE
      chevron5.visibility = View.VISIBLE
      chevron6.visibility = View.VISIBLE
    }
  }

  /**
   * The passed name is ignored; the label is re-read from subDevice.displayName.
   */
  override fun onRenamed(name: String) {
    nameView.text = subDevice?.displayName
  }

  /**
   * Opens the add-sub-device flow with the first step of the config, so steps must hold at least
   * one entry. Nothing happens if the main device is no longer in Business. The bundle carries
   * branch 1, the step and config, the gateway's MID and iot_id, and the sub-device's did, which
   * falls back to "0" when subDevice is null.
   */
  override fun onConfig(addDeviceConfigBean: AddDeviceConfigBean) {
    val step: AddDeviceStep = addDeviceConfigBean.steps[0]
    val mainDevice = Business.getMainDevice(mid)
    if (mainDevice != null) {
      val bundle = createIntBundle("add_device_branch", 1)
      putStepAndConfig(step, bundle, "add_device_step", "add_device_config", addDeviceConfigBean)
      bundle.putString("MID", mainDevice.mid)
      bundle.putString("iot_id", mainDevice.iotId)
      bundle.putString("device_id", subDevice?.did ?: "0")
      startActivity(
          QMUIFragmentActivity.intentOf(
              appContext,
              SmartConfigActivity::class.java,
              AddSubDeviceStepFragment::class.java,
              bundle
          )
      )
    }
  }

  /**
   * requireArguments throws if the fragment was created without arguments. A missing MID becomes
   * "", and a missing addr becomes 0 because Bundle.getInt defaults to 0.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    mid = requireArguments().getString("MID", "")
    deviceAddr = requireArguments().getInt("addr")

    val business = Business
    mainDevice = business.getMainDevice(mid)
    subDevice = business.getSubDevice(mid, deviceAddr)
    devicePanel = business.getSubDevicePanel(business.deviceList, mid, deviceAddr, 1, 0)
  }

  /**
   * The presenter's view is set again on each resume, and every title is re-applied from
   * TextManager before the device data is refreshed.
   */
  override fun onResume() {
    super.onResume()
    presenter.view = this
    TextManager.applyText(StringKey.SETTINGS_TITLE, titleView)
    nameTitleView.text = TextManager.getText(StringKey.DEVICE_NAME)
    customizationView.text = TextManager.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
    deviceIdTitleView.text = TextManager.getText(StringKey.DEVICE_ID)
    deviceModelTitleView.text = TextManager.getText(StringKey.DEVICE_MODEL)
    deviceAddressTitleView.text = TextManager.getText(StringKey.DEVICE_ADDRESS)
    batTitleView.text = TextManager.getText(StringKey.DEVICE_BAT)
    rssiTitleView.text = TextManager.getText(StringKey.DEVICE_RF_RSSI)
    firmwareVerTitleView.text = TextManager.getText(StringKey.DEVICE_FIRMWARE_VERSION)
    displacementView.text = TextManager.getText(StringKey.DEVICE_DISPLACEMENT)
    warningView.text = TextManager.getText(StringKey.SENSOR_WARNING_SETTINGS)
    correctionView.text = TextManager.getText(StringKey.DEVICE_CORRECTION)
    refreshDeviceInfo()
  }


  /**
   * Layout inflated for this screen; every id looked up in initView must exist in it.
   */
  override fun getLayoutId(): Int = R.layout.fragment_hcs999frf_settings

  /**
   * Every editing row follows the same two gates: without owner or right-code permission the tap
   * does nothing. If the gateway's enabled flag is not 1, a disabled-gateway toast is shown
   * instead. mainDevice is dereferenced with !!, so it must have been found in onCreate or by a
   * refresh.
   */
  override fun initData() {
    backButton.click { popBackStack() }
    nameLayout.click {
      if (Business.getHomeOwner() == 1 || Business.getRightCode() == 1) {
        if (mainDevice!!.enabled != 1) TextManager.showToast(StringKey.GATEWAY_DISABLE_HINT) else {
          val name = TextManager.getText(StringKey.DEVICE_NAME)
          // The "[name]" placeholder in the hint text is replaced by the localized device-name
          // label. For example, a hint of "Enter [name]" with the label "Name" becomes "Enter
          // Name".
          val hint = TextManager.getText(StringKey.ENTER_VALUE_HINT).replace("[name]", name)
          val builder = EditDialog.DialogBuilder(appContext)
          builder.dialog.titleView.text = name
          builder.setHint(hint)
          builder.setAllowedChars()
          // The dialog is pre-filled with the raw name, not displayName, and an empty string when
          // the name is null.
          builder.setText(subDevice!!.name ?: "")
          // Handling of the confirmed text is left to HCS999FRFSettingsEditConfirm, which receives
          // the hint and this fragment.
          builder.setConfirmListener(TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT), HCS999FRFSettingsEditConfirm(hint, this))
          builder.dialog.show()
        }
      }
    }
    displacementLayout.click {
      if (Business.getHomeOwner() == 1 || Business.getRightCode() == 1) {
        if (mainDevice!!.enabled != 1) TextManager.showToast(StringKey.GATEWAY_DISABLE_HINT) else {
          // The product is looked up by modelCode, using 0 when subDevice is null. Product groups
          // are requested only if a product is found, its code is non-null and subDevice exists.
          // The returned handle is stored in disposable.
          val productInfoFile = GlobalModelUtils.findChildProductByModelCode(subDevice?.modelCode ?: 0)
          if (productInfoFile != null) {
            productInfoFile.code?.let { code ->
              subDevice?.let { device ->
                disposable =
                  presenter.loadProductGroups(device.modelCode, code)
              }
            }
          }
        }
      }
    }
    // This row and the warning and correction rows below pass the same MID and addr so the child
    // screen can look up the same device.
    customizationLayout.click {
      if (Business.getHomeOwner() == 1 || Business.getRightCode() == 1) {
        if (mainDevice!!.enabled != 1) TextManager.showToast(StringKey.GATEWAY_DISABLE_HINT) else {
          val data = Bundle()
          data.putString("MID", mid)
          data.putInt("addr", deviceAddr)
          val fragment = HCS999FRFStyleFragment()
          fragment.arguments = data
          startFragment(fragment)
        }
      }
    }
    warningLayout.click {
      if (Business.getHomeOwner() == 1 || Business.getRightCode() == 1) {
        if (mainDevice!!.enabled != 1) TextManager.showToast(StringKey.GATEWAY_DISABLE_HINT) else {
          val data = Bundle()
          data.putString("MID", mid)
          data.putInt("addr", deviceAddr)
          val fragment = WarningSettingsFragment()
          fragment.arguments = data
          startFragment(fragment)
        }
      }
    }
    correctionLayout.click {
      if (Business.getHomeOwner() == 1 || Business.getRightCode() == 1) {
        if (mainDevice!!.enabled != 1) TextManager.showToast(StringKey.GATEWAY_DISABLE_HINT) else {
          val data = Bundle()
          data.putString("MID", mid)
          data.putInt("addr", deviceAddr)
          val fragment = DeviceCorrectionFragment()
          fragment.arguments = data
          startFragment(fragment)
        }
      }
    }
    // The create-VD201 row gets a handler with an empty body.
    createVd201Layout.click(EmptyClickHandler)
    // Shows the signal-strength explanation with a single OK button; no device state is read or
    // changed.
    rssiHelpIcon.click {
      val builder = HintDialog.DialogBuilder(appContext)
      TextManager.showHintDialog(StringKey.SIGNAL_STRENGTH_HINT, builder)
      confirm(StringKey.BUTTON_OK_TEXT, builder, false)
    }
    // Deleting is only asked for here. The actual removal runs in HCS999FRFSettingsRemoveConfirm
    // when the user confirms.
    deleteButton.click {
      val builder = HintDialog.DialogBuilder(appContext)
      TextManager.showHintDialog(StringKey.DEL_DEVICE_HINT, builder)
      builder.setConfirmListener(TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT), HCS999FRFSettingsRemoveConfirm(this))
      builder.fitHintGravity(false).show()
    }
  }

  /**
   * Finishing the host activity closes this screen. The EventBus handler calls this too when a
   * home-refresh message arrives.
   */
  override fun onSubDeviceDeleted() {
    getHomGarActivity(this)?.finish()
  }

  /**
   * A single shared no-op listener used as a function value, so a click handler can be set without
   * creating a new lambda.
   */
  object EmptyClickHandler : (View) -> Unit {
    override fun invoke(v: View) {
      // Tapping this row does nothing.
    }
  }
}
