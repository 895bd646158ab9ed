/*
 * Drives the firmware upgrade screen for one device: either a BLE controller main device, or a sub
 * device addressed by its main-device id and address. The device, its panel and its current
 * version are loaded in onCreate, and initData then asks the presenter for the latest version.
 * That answer comes back through onVersionReceived, which sets up the version view. Tapping
 * upgrade runs canUpgrade, requests the firmware file, switches the screen to its upgrading state
 * and posts an open event. startUpgrade posts the actual upgrade request to the BLE service with a
 * callback, and a five-second UpgradeTimerThread watches for silence. Progress, completion and
 * timeout all end in showVersionInfo or showUpgradeFailed.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B

import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ext.singleClick
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.RxScheduler
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.CommonProgress
import presenters.SoftUpdateConsumer
import app.dispatch2.RequestResultCallback
import app.dispatch2.DispatchingCallback
import app.dispatch2.PresenterRequestConsumer
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.setActionAndPost
import text.showToast
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.runOnUiThread
import app.device.HomgarRepo
import app.device.ResponseHandler
import app.text.Logger
import text.StringKey
import app.text.StringResources
import app.ui.adapter.ViewUtilsKt
import app.device.mvp.DeviceView
import app.device.mvp.RepoView
import views.UpgradeCallback

class BleControllerFirmwareFragment : BaseMvpFragment<HomgarRepo>(), DeviceView, RepoView {
  /**
   * Main-device id read from the "MID" argument; every Business lookup in this class is keyed by
   * it.
   */
  private var mid: String = ""

  /**
   * Sub-device address from the "addr" argument; it is only used when the main device is not a BLE
   * controller.
   */
  private var deviceAddr: Int = 0

  private var subDevice: SubDevice? = null

  private var mainDevice: MainDevice? = null

  @JvmField
  var devicePanel: DevicePanel? = null

  /**
   * Firmware location reported with the latest version; the upgrade click refuses to start while
   * it is null or empty.
   */
  private var firmwareFilePath: String? = null

  /**
   * True from the upgrade click until success or failure; while it is set, back navigation is
   * blocked and onResume checks the timer.
   */
  @JvmField
  var upgrading: Boolean = false

  /**
   * Countdown for the running upgrade; it is replaced on each startUpgrade and cleared whenever
   * the upgrade ends.
   */
  @JvmField
  var timeoutThread: UpgradeTimerThread? = null

  /**
   * Last progress value from the upgrade callback; onResume treats 1.0 or more as finished.
   */
  @JvmField
  var upgradeProgress: Float = 0f

  @JvmField
  var currentVersion: String = ""

  /**
   * Version offered by the server; startUpgrade sends it to the BLE service, and after full
   * progress it becomes currentVersion.
   */
  @JvmField
  var newVersion: String = ""

  private lateinit var backButton: ImageButton

  private lateinit var titleView: TextView

  private lateinit var upgradeIcon: ImageView

  private lateinit var upgradeStateView: TextView

  private lateinit var versionView: TextView

  private lateinit var newVersionLayout: LinearLayout

  private lateinit var newVersionView: TextView

  private lateinit var upgradeButton: Button

  private lateinit var errorMsgView: TextView

  lateinit var progressView: CommonProgress

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    this.mid = this.requireArguments().getString("MID", "")
    this.deviceAddr = this.requireArguments().getInt("addr")
    this.mainDevice = Business.getMainDevice(this.mid)
    this.subDevice = Business.getSubDevice(this.mid, this.deviceAddr)
    // A main device whose pcode is the BLE controller is upgraded itself; anything else uses the
    // sub-device panel and version.
    if (this.isBleMainDevice()) {
      this.devicePanel = Business.getMainDevicePanel(Business.deviceList, this.mid, 0)
      this.currentVersion = this.mainDevice?.soft1Ver ?: ""
    } else {
      this.devicePanel = Business.getSubDevicePanel(Business.deviceList, this.mid, this.deviceAddr, 1, 0)
      this.currentVersion = this.subDevice?.softVer ?: ""
    }

  }

  public override fun onDestroy() {
    super.onDestroy()
    // Stops the countdown so it does not report a failure on views of a destroyed fragment.
    this.timeoutThread?.interrupt()
    this.timeoutThread = null

  }

  public override fun onResume() {
    super.onResume()
    // Reattaches this fragment as the presenter's view, since responses are delivered through
    // mView.
    this.mPresenter.mView = this
    // Callbacks may have arrived while paused. If progress reached 1.0, the upgrade counts as
    // done; if the timer is no longer running, the upgrade is treated as timed out.
    if (this.upgrading) {
      if (this.upgradeProgress >= 1.0F) {
        this.showVersionInfo("")
        this.upgrading = false
      } else if (this.timeoutThread?.isAlive != true) {
        this.showUpgradeFailed(StringResources.getText(StringKey.BLE_UPDATE_ERR_5))
      }
    } else if (this.errorMsgView.getVisibility() != 0) {
      this.titleView.setText(StringResources.getText(StringKey.DEVICE_UPDATE_TITLE))
      val version: String? = if (this.isBleMainDevice()) {
        this.mainDevice?.soft1Ver
      } else {
        this.subDevice?.softVer
      }

      this.showVersionInfo(version ?: "")
    }

  }

  override fun initData() {
    // Leaving is blocked during an upgrade, the same as with the hardware back key in onKeyDown.
    this.backButton.singleClick {
      if (this.upgrading) {
        StringResources.showToast(StringKey.BLE_UPDATING_HINT)
      } else {
        this.pop()
      }
    }
    this.upgradeButton.singleClick {
      if (this.canUpgrade()) {
        // The upgrade goes ahead only for a main device with modelCode 0 or a BLE controller main
        // device; any other mode is logged and shows an unknown-error toast.
        if ((mainDevice?.modelCode == 0) || this.isBleMainDevice()) {
          if (firmwareFilePath.isNullOrEmpty()) {
            StringResources.showToast(StringKey.BLE_UPDATE_ERR_2)
          } else {
            // The model code and did come from whichever device is being upgraded; the did is what
            // the open event carries.
            var modelCode: Int
            var did: String?
            if (this.isBleMainDevice()) {
              modelCode = this.mainDevice!!.modelCode
              did = mainDevice?.did
            } else {
              modelCode = this.subDevice!!.modelCode
              did = subDevice?.did
            }

            val presenter = this.mPresenter
            val filePath: String = firmwareFilePath!!
            if (filePath.isNotEmpty()) {
              // The firmware file is fetched on the io scheduler and handled on the main thread,
              // bound to the view's lifecycle; the screen below switches to upgrading without
              // waiting for this result.
              presenter.client.getSubDeviceUpgradeFile(filePath)
                .compose(RxScheduler.Obs_local_io_main())
                .`as`(presenter.mView!!.bindAutoDispose())
                .subscribe(ResponseHandler(presenter, modelCode, 1), PresenterRequestConsumer(presenter, 11))
            } else {
              Logger.logError(presenter.TAG, "upgrade filePath is empty")
              presenter.mView?.onUpgradeFailed(2)
            }
            this.upgradeButton.setEnabled(false)
            ViewUtilsKt.setTextFromResult(
              StringResources,
              StringKey.UPDATING_TEXT,
              this.upgradeButton
            )
            this.upgradeStateView.setText("" + StringResources.getText(StringKey.UPDATING_TEXT) + "...")
            // Restores the state text color that showUpgradeFailed changes, which matters when the
            // button is used as a retry.
            this.upgradeStateView.setTextColor(-16777216)
            this.errorMsgView.setVisibility(8)
            this.progressView.setVisibility(0)
            this.upgradeIcon.setVisibility(8)
            this.upgrading = true
            // The event built from the did is posted with BLE_RECEIVER_UPGRADE_OPEN; startUpgrade
            // itself is called from outside this class.
            val targetMsg: EventMsg = UtilityHelper.createEventMsg(did)
            setActionAndPost(targetMsg, Action.BLE_RECEIVER_UPGRADE_OPEN, targetMsg)
          }
        } else {
          Logger.info(this.TAG, "模式错误")
          StringResources.showToast(StringKey.UNKNOWN_ERROR)
        }
      }
    }

    // Ask for the latest firmware version of the main device or of the sub device.
    val presenter = this.mPresenter
    presenter.mView?.showLoading()
    val latestMainDevice: MainDevice? = Business.getMainDevice(this.mid)
    // Here the branch is chosen from a freshly fetched main device rather than the cached field; a
    // missing sub device shows an unknown error instead of making a request.
    if (latestMainDevice != null && latestMainDevice.pcode == ProductModel.BLE_CONTROLLER.pCode) {
      presenter.client.getDeviceSoftUpdate(this.mid).configuration()
        .`as`(presenter.mView!!.bindAutoDispose())
        .subscribe(SoftUpdateConsumer(presenter, 0), RequestResultCallback(presenter, 16))
    } else {
      val latestSubDevice: SubDevice? = Business.getSubDevice(this.mid, this.deviceAddr)
      if (latestSubDevice == null) {
        presenter.mView?.showError(StringResources.getText(StringKey.UNKNOWN_ERROR))
      } else {
        presenter.client.getSubDeviceSoftUpdate(latestSubDevice.sid).configuration()
          .`as`(presenter.mView!!.bindAutoDispose())
          .subscribe(SoftUpdateConsumer(presenter, 7), DispatchingCallback(presenter, 15))
      }
    }
  }

  override fun initView() {
    this.mPresenter = HomgarRepo()
    this.mPresenter.mView = this
    this.backButton = this.requireView().findViewById(R.id.btnBack)
    this.titleView = this.requireView().findViewById(R.id.tvTitle)
    this.upgradeIcon = this.requireView().findViewById(R.id.ivUpgrade)
    this.upgradeStateView = this.requireView().findViewById(R.id.tvUpgradeState)
    this.versionView = this.requireView().findViewById(R.id.tvVersion)
    this.upgradeButton = this.requireView().findViewById(R.id.btnUpgrade)
    this.newVersionLayout = this.requireView().findViewById(R.id.lyNewVersion)
    this.newVersionView = this.requireView().findViewById(R.id.tvNewVersion)
    this.errorMsgView = this.requireView().findViewById(R.id.tvErrorMsg)
    this.progressView = this.requireView().findViewById(R.id.commonProgress)
  }

  public override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    // 4 is KeyEvent.KEYCODE_BACK; other keys return false so they are handled elsewhere.
    if (keyCode != 4) {
      return false
    } else {
      if (this.upgrading) {
        StringResources.showToast(StringKey.BLE_UPDATING_HINT)
      } else {
        this.pop()
      }

      return true
    }
  }

  @Subscribe(
    threadMode = ThreadMode.MAIN
  )
  /**
   * Runs on the main thread; on a status change it only reloads the device and panel objects, so
   * the next canUpgrade sees the current online state. The screen itself is not redrawn.
   */
  fun dealEvent(msg: EventMsg) {
    when (msg.action) {
      Action.UPDATE_STATUS_CHANGE -> {
        Logger.info(this.TAG, "dealEvent receive " + "UPDATE_STATUS_CHANGE")
        this.mainDevice = Business.getMainDevice(this.mid)
        this.subDevice = Business.getSubDevice(this.mid, this.deviceAddr)
        if (this.isBleMainDevice()) {
          this.devicePanel = Business.getMainDevicePanel(Business.deviceList, this.mid, 0)
        } else {
          this.devicePanel = Business.getSubDevicePanel(
            Business.deviceList,
            this.mid,
            this.deviceAddr,
            1,
            0
          )
        }
      }
      else -> {}
    }

  }

  /**
   * Checks permission first, then online state. The permission and missing-device checks fail
   * silently, while the device checks show a toast; because showVersionInfo calls this too, simply
   * showing versions can raise an offline toast.
   */
  private fun canUpgrade(): Boolean {
    // Home owners pass, and so do non-owners whose rightCode is 1.
    val isOwner: Boolean = Business.mHome?.owner == 1

    if (!isOwner && Business.mHome?.rightCode != 1) {
      return false
    }

    val device: MainDevice = this.mainDevice ?: return false
    // For modelCode 0 only this device's panel must be online. Otherwise the main device must be
    // enabled, and both the main-device panel and this device's panel must be online.
    if (device.modelCode == 0) {
      if (this.devicePanel?.isTakeOn != true) {
        StringResources.showToast(StringKey.DEVICE_OFFLINE)
        return false
      }
    } else {
      if (device.enabled != 1) {
        StringResources.showToast(StringKey.GATEWAY_DISABLE_HINT)
        return false
      }

      val mainDevicePanel: DevicePanel? =
        Business.getMainDevicePanel(Business.deviceList, this.mid)
      if (mainDevicePanel?.isTakeOn != true) {
        StringResources.showToast(StringKey.DEVICE_OFFLINE)
        return false
      }

      if (this.devicePanel?.isTakeOn != true) {
        StringResources.showToast(StringKey.DEVICE_OFFLINE)
        return false
      }
    }

    return true
  }

  private fun isBleMainDevice(): Boolean {
    return this.mainDevice != null && this.mainDevice!!.pcode == ProductModel.BLE_CONTROLLER.pCode
  }

  override fun getLayoutId(): Int {
    return R.layout.fragment_ble_controller_firmware
  }

  /**
   * Stores the firmware path and offered version, then re-reads the device so the comparison in
   * showVersionInfo uses its latest installed version.
   */
  public override fun onVersionReceived(ver: String, path: String?) {
    this.firmwareFilePath = path
    this.newVersion = ver
    if (this.isBleMainDevice()) {
      this.mainDevice = Business.getMainDevice(this.mid)
      this.currentVersion = this.mainDevice?.soft1Ver ?: ""
    } else {
      this.subDevice = Business.getSubDevice(this.mid, this.deviceAddr)
      this.currentVersion = this.subDevice?.softVer ?: ""
    }

    this.showVersionInfo(ver)
  }

  /**
   * Code 1 shows the same message as a missing file; every other code shows the generic first
   * error text.
   */
  override fun onUpgradeFailed(code: Int) {
    if (code == 1) {
      this.showUpgradeFailed(
        StringResources.getText(StringKey.BLE_UPDATE_ERR_2)
      )
    } else {
      this.showUpgradeFailed(
        StringResources.getText(StringKey.BLE_UPDATE_ERR_1)
      )
    }

  }

  /**
   * The parameter shadows the newVersion field. For example, with currentVersion "1.0.3", passing
   * "1.0.4" shows the new-version row and the upgrade button, while passing "" or "1.0.3" shows
   * the up-to-date icon and hides both.
   */
  fun showVersionInfo(newVersion: String) {
    this.versionView.setText("" + StringResources.getText(StringKey.CURRENT_VERSION) + " V" + this.currentVersion)
    this.upgradeStateView.setTextColor(-16777216)
    this.progressView.setVisibility(8)
    this.upgradeIcon.setVisibility(0)
    if (newVersion.isNotEmpty() && newVersion != this.currentVersion) {
      this.upgradeStateView.setText(StringResources.getText(StringKey.LATEST_VERSION_UPGRADE_HINT))
      this.newVersionLayout.setVisibility(0)
      this.newVersionView.setText("" + StringResources.getText(StringKey.FIRMWARE_UPGRADE_TITLE) + " V" + newVersion)
      this.upgradeButton.setVisibility(0)
      this.upgradeButton.setText(StringResources.getText(StringKey.UPGRADATION_TEXT))
      this.upgradeIcon.setImageResource(R.mipmap.img_upgrade_upgradation)
    } else {
      this.upgradeStateView.setText(StringResources.getText(StringKey.VERSION_LATEST_HINT))
      this.upgradeButton.setVisibility(8)
      this.newVersionLayout.setVisibility(8)
      this.upgradeIcon.setImageResource(R.mipmap.img_upgrade_suc)
    }

    // Even when a newer version exists, the button stays hidden unless canUpgrade passes.
    if (!this.canUpgrade()) {
      this.upgradeButton.setVisibility(8)
    }

  }

  /**
   * Clears upgrading and re-enables the button as a retry, so the next tap runs the whole click
   * path again.
   */
  fun showUpgradeFailed(errMsg: String) {
    this.upgrading = false
    this.progressView.setVisibility(8)
    this.upgradeIcon.setVisibility(0)
    this.upgradeIcon.setImageResource(R.mipmap.img_upgrade_fail)
    this.upgradeButton.setEnabled(true)
    ViewUtilsKt.setTextFromResult(
      StringResources,
      StringKey.BUTTON_RETRY,
      this.upgradeButton
    )
    this.upgradeStateView.setText(StringResources.getText(StringKey.UPDATE_FAILURE_HINT))
    this.upgradeStateView.setTextColor(Color.parseColor("#F53F3F"))
    this.errorMsgView.setVisibility(0)
    this.errorMsgView.setText(errMsg)
  }

  override fun startUpgrade() {
    // Progress starts at 10% so the bar is never empty, and onProgress never shows less than this.
    val startPercent = 0.1f
    this.progressView.setPercent(startPercent)
    // Only one countdown may run; interrupting the old one keeps it from reporting a failure for
    // the new attempt.
    if (this.timeoutThread != null) {
      this.timeoutThread!!.interrupt()
      this.timeoutThread = null
    }

    // The five-second timeout is cancelled by onFinished, a report of full progress, a later
    // startUpgrade or onDestroy; each progress report restarts its count.
    val thread = UpgradeTimerThread {
      mContext.runOnUiThread {
        showUpgradeFailed(StringResources.getText(StringKey.BLE_UPDATE_ERR_5))
      }
    }
    this.timeoutThread = thread
    thread.start()
    // data1 is the target's did, data2 the callback and data3 the offered version; the message
    // goes to the BLE service over the default EventBus.
    val eventMsg = EventMsg()
    eventMsg.target = "BleService"
    eventMsg.action = Action.BLE_EVENT_UPGRADE_DEVICE
    eventMsg.data1 =
      if (this.isBleMainDevice())
        mainDevice?.did
      else
        subDevice?.did
    eventMsg.data3 = this.newVersion
    eventMsg.data2 = object : UpgradeCallback {
      // Every result code, including unknown ones, ends in showUpgradeFailed; success is only
      // detected through onProgress. The timer is stopped first so it cannot report a second
      // failure.
      override fun onFinished(result: Int) {
        timeoutThread?.interrupt()
        timeoutThread = null
        mContext.runOnUiThread {
          val errMsg: String = when (result) {
            1 -> {
              Logger.info(TAG, "upgradeFail, 更新失败，文件不存在")
              StringResources.getText(StringKey.BLE_UPDATE_ERR_2)
            }
            2 -> {
              Logger.info(TAG, "upgradeFail, 更新失败，文件数据异常")
              StringResources.getText(StringKey.BLE_UPDATE_ERR_3)
            }
            3 -> {
              Logger.info(TAG, "upgradeFail, 更新失败，文件校验失败")
              StringResources.getText(StringKey.BLE_UPDATE_ERR_4)
            }
            4 -> {
              Logger.info(TAG, "upgradeFail, 更新失败，文件写失败")
              StringResources.getText(StringKey.BLE_UPDATE_ERR_5)
            }
            5 -> {
              Logger.info(TAG, "upgradeFail, 更新失败，设备不存在")
              StringResources.getText(StringKey.BLE_UPDATE_ERR_6)
            }
            6 -> {
              Logger.info(TAG, "upgradeFail, 更新失败，设备返回异常")
              StringResources.getText(StringKey.BLE_UPDATE_ERR_7)
            }
            7 -> {
              Logger.info(TAG, "upgradeFail, 更新失败，设备没有连接")
              StringResources.getText(StringKey.DETECT_POWER_CONNECT_HINT)
            }
            // Code 8 means the same version for BLE sensors, checked first on the main device and
            // then on the sub device; for any other device it means the device is irrigating.
            8 -> {
              if (isBleMainDevice() && Business.isBleSensor(mainDevice!!.pcode, mainDevice!!.modelCode)) {
                Logger.logError(TAG, "upgradeFail, 同版本不允许升级。")
                StringResources.getText(StringKey.FIRMWARE_UPGRADE_CURRENT_VER_HINT)
              } else if (subDevice != null && Business.isBleSensor(subDevice!!.pcode, subDevice!!.modelCode)) {
                Logger.logError(TAG, "upgradeFail, 同版本不允许升级。")
                StringResources.getText(StringKey.FIRMWARE_UPGRADE_CURRENT_VER_HINT)
              } else {
                Logger.logError(TAG, "upgradeFail, 当前设备正在灌溉，灌溉结束后会自动重启并完成固件升级。")
                StringResources.getText(StringKey.FIRMWARE_UPGRADE_IRRIGATING_HINT)
              }
            }
            9 -> {
              Logger.logError(TAG, "upgradeFail, 设备低电，无法升级")
              StringResources.getText(StringKey.FIRMWARE_UPGRADE_LOW_POWER_HINT)
            }
            else -> StringResources.getText(StringKey.UNKNOWN_ERROR)
          }

          showUpgradeFailed(errMsg)
        }

      }

      override fun onProgress(value: Float) {
        mContext.runOnUiThread {
          upgradeProgress = value
          // Example: a report of 0.05 still shows 10%, while 0.6 shows 60%.
          progressView.setPercent(maxOf(startPercent, value))
          // Each report restarts the five-second count. With reports every two seconds the timer
          // never fires, and if reports stop at 3 s the failure appears at about 8 s.
          timeoutThread?.remainingSeconds = 5
          // Full progress ends the upgrade: the device runs newVersion and no timeout follows.
          if (value >= 1.0F && upgrading) {
            timeoutThread?.interrupt()
            timeoutThread = null
            currentVersion = newVersion
            showVersionInfo("")
            upgrading = false
          }
        }

      }
    }
    EventBus.getDefault().post(eventMsg)
  }

  // Counts down five seconds and then runs the callback unless it was interrupted.
  class UpgradeTimerThread(private val callback: () -> Unit) : Thread() {
    /**
     * Written by onProgress on the UI thread to restart the count; the loop reads it once per
     * second.
     */
    @JvmField var remainingSeconds: Int = 5

    /**
     * Separate flag checked by run, because SystemClock.sleep does not end early when the thread
     * is interrupted.
     */
    private var interrupted: Boolean = false

    override fun interrupt() {
      super.interrupt()
      this.interrupted = true
    }

    /**
     * An interrupt takes effect at the next check, at most about a second later; the final check
     * keeps an interrupted timer from firing after its last sleep.
     */
    override fun run() {
      while(this.remainingSeconds > 0) {
        if (this.interrupted) {
          return
        }

        SystemClock.sleep(1000L)
        --this.remainingSeconds
      }

      if (!this.interrupted) {
        callback.invoke()
      }

    }
  }
}
