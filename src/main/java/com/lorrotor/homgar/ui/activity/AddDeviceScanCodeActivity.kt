/*
 * Runs a camera scanner that decodes a bar or QR code, sends the text to AddDevicePresenter and
 * opens the next add-device screen in SmartConfigActivity from the configuration reported back.
 * onCreate reads the launch extras and registers the permission launcher, and initView builds the
 * scanner for the chosen code type and asks for the camera. Decoded text goes to scanDevice, whose
 * outcome returns through onConfig, onStatus, onError and onDeviceAdded. Type 1 continues a step
 * sequence held in addDeviceConfig; other types route from the first step of the returned bean.
 * Several dialogs share the hintDialog slot, and needRefreshData makes onResume restart the
 * camera.
 */
package com.lorrotor.homgar.ui.activity

import com.king.camera.scan.AnalyzeResult
import com.king.zxing.analyze.MultiFormatAnalyzer
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import com.google.zxing.Result
import app.dialog.DialogCancelListener
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpActivity
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddDeviceInputCodeFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApWifiFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceConnectionChooseFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceScanCodeHintFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceWifiFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubBleDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddWiredMainDeviceFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.ChooseMainDeviceFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.ChooseRealDeviceFragment
import com.lorrotor.homgar.ui.widget.dialog.BleDeviceAddTypeDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.king.camera.scan.BaseCameraScan
import com.king.view.viewfinderview.ViewfinderView
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import compat.PermissionCompat
import com.king.zxing.DecodeConfig
import com.king.zxing.DecodeFormatManager
import org.greenrobot.eventbus.Subscribe
import app.dialog.CommonUtils
import app.dialog.MiscUtils
import listeners.CameraPermissionDismissListener
import listeners.CameraPermissionDismissListenerB
import listeners.CameraSettingsDismissListener
import listeners.DismissListener
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.device.AddDevicePresenter
import org.json.JSONException
import org.json.JSONObject
import text.BundleFactory
import app.ui.adapter.UtilityHelper
import app.ui.ClickBinder
import app.device.mvp.RealDeviceView

import com.king.camera.scan.CameraScan.OnScanResultCallback
/**
 * The presenter reports back through the RealDeviceView callbacks. Because initView registers this
 * activity as the OnScanResultCallback<Result>, BaseCameraScan delivers each ZXing decode to
 * onScanResultCallback.
 */
class AddDeviceScanCodeActivity : BaseMvpActivity<AddDevicePresenter>(), RealDeviceView,
    OnScanResultCallback<Result> {

    /**
     * The view fields are bound by id in initView from R.layout.fragment_scan_code. Being
     * lateinit, any read before initView runs throws UninitializedPropertyAccessException.
     */
    private lateinit var previewView: PreviewView
    private lateinit var finderView: ViewfinderView
    /**
     * Created in initView around previewView and released in onDestroy. Routing paths in onConfig
     * that end without leaving the screen call setAnalyzeImage(true) on it so that decoding of
     * frames resumes.
     */
    lateinit var cameraScan: BaseCameraScan<Result>
    private lateinit var btnBack: ImageButton
    private lateinit var tvScanHint: TextView
    private lateinit var btnInput: Button
    private lateinit var btnChoose: Button

    /**
     * When true, onResume clears it and runs requestCameraPermission again, so the camera check
     * repeats once on the next resume.
     */
    private var permissionRequested = false
    /**
     * Set after a sub-device screen is started without finishing this activity. onResume then
     * restarts the camera and clears the flag, but only once CAMERA is granted. Without the
     * permission the flag stays set for the next resume.
     */
    private var needRefreshData = false
    /**
     * Registered in onCreate. A grant starts the camera. A denial calls requestCameraPermission
     * again, which shows the explanation dialog once more because the permission is still missing.
     */
    lateinit var requestPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Main device id from the "MID" extra, or empty when absent. In onConfig an empty value
     * selects the search over Business.deviceList, while a non-empty one ties the new sub-device
     * to that main device.
     */
    private var mac: String = ""
    /**
     * Value of the "type" extra, 0 when absent. 1 selects one-dimensional decoding and the
     * step-continuation path of onConfig. 2 selects QR-only decoding. Any other value uses the
     * default formats. onConfig handles 2 the same way as 0.
     */
    private var scanType = 0
    /**
     * Group and step number of the ongoing sequence. onCreate reads them only for type 1 when a
     * config parcel is present; otherwise both stay 0. onConfig looks for step addDeviceStep + 1
     * within group addDeviceBranch.
     */
    private var addDeviceBranch = 0
    private var addDeviceStep = 0
    /**
     * Step sequence passed in for type 1, otherwise null. When it is set, its allModelCodes go to
     * scanDevice, onConfig writes the scanned sn into it, and onDeviceAdded searches its steps.
     */
    private var addDeviceConfig: AddDeviceConfigBean? = null
    /**
     * Read from the launch bundle and forwarded unchanged as "need_filter" to the input-code
     * screen and to the next step screens.
     */
    private var needFilter = false
    /**
     * Set just before addDeviceByCode and handed to AddWiredMainDeviceFragment by onDeviceAdded.
     * It stays 0 if onDeviceAdded runs before the scan_config path.
     */
    private var addWiredTimestamp: Long = 0
    @JvmField val cameraPermission = Manifest.permission.CAMERA
    /**
     * DEFAULT_TYPE equals the fallback used when onCreate reads the "type" extra.
     */
    companion object {
        const val DEFAULT_TYPE = 0
    }

    /**
     * Supplies the layout whose view ids initView looks up.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_scan_code
    }

    /**
     * Creates the presenter and attaches this activity as its view, binds the views, configures
     * decoding from scanType, sizes the finder frame and finally asks for the camera. The
     * permission request comes last because its granted branch calls startCamera on cameraScan,
     * which must already exist.
     */
    override fun initView() {
        presenter = AddDevicePresenter()
        requirePresenter().view = this
        previewView = findViewById(R.id.previewView)
        finderView = findViewById(R.id.finderView)
        btnBack = findViewById(R.id.btnBack)
        tvScanHint = findViewById(R.id.tvScanHint)
        btnInput = findViewById(R.id.btnInput)
        btnChoose = findViewById(R.id.btnChoose)
        // The activity is passed both as the context and as the lifecycle owner, so the camera is
        // tied to this activity's lifecycle.
        cameraScan = BaseCameraScan(this, this, previewView)
        // The hint text follows the same scanType mapping as the decode hints below, so the prompt
        // names the format actually decoded: 1 for bar codes, 2 for QR codes, and anything else
        // for either kind.
        tvScanHint.text =
            when (scanType) {
                1 -> TextManager.getText(StringKey.SCAN_ALIGN_BAR_CODE_HINT)
                2 -> TextManager.getText(StringKey.SCAN_ALIGN_QRCODE_HINT)
                else -> TextManager.getText(StringKey.SCAN_ALIGN_CODE_HINT)
            }

        CommonUtils.bindButtonText(TextManager.Companion, StringKey.ADD_DEVICE_INPUT_CODE, btnInput)
        btnChoose.text = TextManager.getText(StringKey.COMMON_SELECT_DEVICE)
        // ONE_DIMENSIONAL_HINTS restricts decoding to bar-code formats and QR_CODE_HINTS to QR
        // codes. Every other scanType gets the library's DEFAULT_HINTS set.
        val hints =
            when (scanType) {
                1 -> DecodeFormatManager.ONE_DIMENSIONAL_HINTS
                2 -> DecodeFormatManager.QR_CODE_HINTS
                else -> DecodeFormatManager.DEFAULT_HINTS
            }
        val decodeConfig = DecodeConfig()
        decodeConfig.setHints(hints)
        // Full-area scanning decodes the whole camera frame, so a code outside the frame drawn by
        // finderView can still be read.
        decodeConfig.setFullAreaScan(true)
        // Vertical-code support also tries the image rotated, so an upright bar code decodes.
        // Luminance inversion on the next line lets light-on-dark codes decode as well.
        decodeConfig.setSupportVerticalCode(true)
        decodeConfig.setSupportLuminanceInvert(true)
        // The analyzer decodes with this config, and successful results reach onScanResultCallback
        // through the callback set on the next line.
        cameraScan.setAnalyzer(MultiFormatAnalyzer(decodeConfig))
        cameraScan.setOnScanResultCallback(this)
        // The display size comes from the default display of hostContext's window service and is
        // used only to size the drawn frame.
        val displayMetrics = DisplayMetrics()
        (this@AddDeviceScanCodeActivity.hostContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay.getMetrics(
                displayMetrics
            )
        // Scan frame covers 4/5 of the screen width and 3/5 of its height
        val width = (displayMetrics.widthPixels / 5 * 4)
        // The division runs before the multiplication, so any remainder is dropped first. A 1080 x
        // 2340 display gives 216 * 4 = 864 wide and 468 * 3 = 1404 high.
        val height = (displayMetrics.heightPixels / 5 * 3)
        finderView.setFrameHeight(height)
        finderView.setFrameWidth(width)
        finderView.showScanner()
        // Runs after cameraScan is built, because the granted branch starts the camera
        // immediately.
        requestCameraPermission()
    }

    override fun initData() {

    }

    /**
     * Wires the back, input and choose buttons. The two navigation buttons finish this activity
     * after starting the next screen, so the scanner does not remain on the back stack.
     */
    override fun initListener() {
        // Going through onBackPressedDispatcher lets any registered back callbacks run before the
        // default finish.
        ClickBinder.bind(btnBack) {
            onBackPressedDispatcher.onBackPressed()
        }
        // Opens manual code entry with the context the scanner received. MID, need_filter and type
        // are always passed. The config with its step and branch is passed only when
        // addDeviceConfig is set, so the entry screen can carry on the same step sequence.
        ClickBinder.bind(btnInput) {
            val bundle = BundleFactory.createEmptyBundle(it, "it")
            bundle.putString("MID", this@AddDeviceScanCodeActivity.mac)
            bundle.putBoolean("need_filter", needFilter)
            if (addDeviceConfig != null) {
                bundle.putParcelable("add_device_config", addDeviceConfig)
                bundle.putInt("add_device_step", addDeviceStep)
                bundle.putInt("add_device_branch", addDeviceBranch)
            }
            bundle.putInt("type", scanType)
            startActivity(
                QMUIFragmentActivity.intentOf(
                    hostContext,
                    SmartConfigActivity::class.java,
                    AddDeviceInputCodeFragment::class.java,
                    bundle
                )
            )
            finish()
        }
        // Opens the device chooser with only the main device id. scanType, need_filter and any
        // step configuration are not passed on.
        ClickBinder.bind(btnChoose) {
            val bundle = BundleFactory.createEmptyBundle(it, "it")
            bundle.putString("MID", this@AddDeviceScanCodeActivity.mac)
            startActivity(
                QMUIFragmentActivity.intentOf(
                    hostContext,
                    SmartConfigActivity::class.java,
                    ChooseRealDeviceFragment::class.java,
                    bundle
                )
            )
            finish()
        }
    }

    /**
     * Checks each listed permission and stops at the first one that is missing. If any is missing,
     * an explanation dialog is shown whose confirm button starts the runtime request. Otherwise
     * the camera starts at once.
     */
    fun requestCameraPermission() {
        val context = hostContext
        var granted = true
        for (permission in arrayOf(cameraPermission)) {
            // 0 is PackageManager.PERMISSION_GRANTED, so any other result counts as missing.
            if (PermissionCompat.checkSelfPermission(context, permission) != 0) {
                granted = false
                break
            }
        }
        if (!granted) {
            val builder = HintDialog.DialogBuilder(hostContext)
            MiscUtils.showHintDialog(
                TextManager.Companion,
                StringKey.ANDROID_GET_CAMERA_BY_SCAN_CODE,
                builder
            )
            // The confirm action launches requestPermissionLauncher. Its callback in onCreate
            // starts the camera on a grant, or comes back here on a denial, which repeats the
            // dialog.
            builder.setConfirmListener(TextManager.getText(StringKey.BUTTON_SETTINGS_TEXT)) {
                requestPermissionLauncher.launch(cameraPermission)
            }
            builder.fitHintGravity(false).show()
        } else {
            if (PermissionCompat.checkSelfPermission(
                    hostContext,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            // Once the camera is started, its frames feed the MultiFormatAnalyzer installed in
            // initView.
            cameraScan.startCamera()
        }
    }

    fun onPageHidden() {

    }

    /**
     * Non-empty text goes to the presenter together with the allowed model codes. Empty text is
     * logged and answered with a scan-error dialog, whose dismissal is handed to
     * CameraSettingsDismissListener. The presenter's answer arrives later through onConfig,
     * onStatus, onError or onDeviceAdded.
     */
    override fun onScanResultCallback(result: AnalyzeResult<Result>) {
        val content = result.result.text
        if (content.length > 0) {
            val addDevicePresenter = requirePresenter()
            // With no stored config, scanDevice receives null as the model set. A config listing
            // codes 5 and 7 yields intArrayOf(5, 7).
            val allModelCodes = addDeviceConfig?.allModelCodes
            val modelSet =
                if (allModelCodes != null)
                    allModelCodes.toIntArray()
                else null
            addDevicePresenter.scanDevice(
                content,
                true,
                modelSet
            )
        } else {
            Logger.logError(
                tag,
                "二维码信息错误"
            )
            // A dialog that is still showing is dismissed and its reference cleared before a new
            // one replaces it, so two hint dialogs do not stack. A dialog that is not showing is
            // simply overwritten.
            hintDialog?.let {
                if (it.isShowing) {
                    hintDialog?.dismiss()
                    hintDialog = null
                }
            }
            // run returns its last expression, so the value of fitHintGravity(false) is what ends
            // up in hintDialog.
            hintDialog = HintDialog.DialogBuilder(hostContext).run {
                MiscUtils.showHintDialog(
                    TextManager.Companion,
                    StringKey.ADD_DEVICE_SCAN_ERR_CODE_HINT,
                    this
                )
                setSingleButtonText(
                    TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)
                )
                fitHintGravity(false)
            }
            hintDialog?.setOnDismissListener(
                CameraSettingsDismissListener(
                    this@AddDeviceScanCodeActivity
                )
            )
            hintDialog?.show()
        }
    }

    /**
     * Shows a presenter status message with a single confirm button, first replacing any visible
     * hintDialog. Its dismissal is passed to CameraPermissionDismissListenerB with this activity.
     */
    override fun onStatus(msg: String) {
        hintDialog?.let {
            if (it.isShowing) {
                hintDialog?.dismiss()
                hintDialog = null
            }
        }
        hintDialog = HintDialog.DialogBuilder(hostContext).run {
            setHintText(msg)
            setSingleButtonText(
                TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)
            )
            fitHintGravity(false)
        }
        hintDialog?.setOnDismissListener(
            CameraPermissionDismissListenerB(
                this@AddDeviceScanCodeActivity
            )
        )
        hintDialog?.show()
    }

    /**
     * Shows a presenter error and first replaces any visible hintDialog. setCancelable(false)
     * stops the back key from closing this dialog. Its dismissal goes to DismissListener with this
     * activity and 0.
     */
    override fun onError(msg: String) {
        hintDialog?.let {
            if (it.isShowing) {
                hintDialog?.dismiss()
                hintDialog = null
            }
        }
        hintDialog = HintDialog.DialogBuilder(hostContext).run {
            setHintText(msg)
            dialog.setCancelable(false)
            setSingleButtonText(
                TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)
            )
            fitHintGravity(false)
        }
        hintDialog?.setOnDismissListener(
            DismissListener(
                this@AddDeviceScanCodeActivity,
                0
            )
        )
        hintDialog?.show()
    }

    /**
     * Routes the user once the presenter has resolved the scanned code. scanType 1 keeps the
     * stored addDeviceConfig and only copies the scanned sn into it. Every other type works from
     * the bean, starting at its first step and branching on whether the model is a main device.
     */
    override fun onConfig(bean: AddDeviceConfigBean) {
        when (scanType) {
            1 -> {
                val addDeviceConfigBean = addDeviceConfig
                addDeviceConfigBean?.sn = bean.sn
                addDeviceConfig?.run {
                    // Runs only when the list holds more entries than the current step number. The
                    // next step is the last entry numbered addDeviceStep + 1 within
                    // addDeviceBranch. Example: current step 2, branch 1 and five entries look for
                    // step 3 in group 1. If no such entry exists, nothing happens and the scanner
                    // stays open.
                    if (steps.size > addDeviceStep) {
                        val it = addDeviceStep + 1
                        steps.filter { step -> step.step == it && step.group == addDeviceBranch }
                            .lastOrNull()?.let { step ->
                                if (step.flag == "scan_config") {
                                    Business.addWiredDeviceMap.clear()
                                    // The local clock shifted by Business.apiTimeDiff. A local
                                    // time of 1_000_000 ms with a difference of 500 stores
                                    // 1_000_500.
                                    addWiredTimestamp =
                                        System.currentTimeMillis() + Business.apiTimeDiff
                                    val addDevicePresenter = requirePresenter()
                                    sn?.let { sn -> addDevicePresenter.addDeviceByCode(sn) }
                                } else {
                                    val bundle = Bundle()
                                    bundle.putBoolean("need_filter", needFilter)
                                    // Inside run, this is the stored config, which now carries the
                                    // scanned sn. step.step forwards the new step number so the
                                    // next screen continues from it.
                                    bundle.putParcelable("add_device_config", this)
                                    bundle.putInt("add_device_step", step.step)
                                    bundle.putInt("add_device_branch", addDeviceBranch)
                                    // Each known flag maps to its step screen. An unknown flag
                                    // yields null, so nothing is started and this activity stays
                                    // open.
                                    val fragmentClass =
                                        when (step.flag) {
                                            "normal" -> AddMainDeviceStepFragment::class.java
                                            "wifi" -> AddMainDeviceWifiFragment::class.java
                                            "ap_config" -> AddMainDeviceApFragment::class.java
                                            "smart_config" -> AddMainDeviceFragment::class.java
                                            "ap_wifi" -> AddMainDeviceApWifiFragment::class.java
                                            "scan_select" -> AddMainDeviceScanCodeHintFragment::class.java
                                            "lan_wifi_select" -> AddMainDeviceConnectionChooseFragment::class.java
                                            "scan_config" -> AddWiredMainDeviceFragment::class.java
                                            else -> null
                                        }
                                    fragmentClass?.let {
                                        startActivity(
                                            QMUIFragmentActivity.intentOf(
                                                hostContext,
                                                SmartConfigActivity::class.java,
                                                it,
                                                bundle
                                            )
                                        )
                                        // The scanner finishes only when a screen was actually
                                        // started.
                                        finish()
                                    }
                                }
                            }
                    }
                }
            }

            else -> {
                // With no steps there is nothing to route, so the method returns.
                if (bean.steps.isEmpty()) return
                // Routing needs the model definition. A model code unknown to GlobalModelUtils
                // leaves equipmentModel null, and the let below then does nothing.
                val deviceInfo = bean.modelCode
                val equipmentModel =
                    GlobalModelUtils.findModelByModelCode(deviceInfo)

                // Only the first step of the returned sequence decides the route.
                val step = bean.steps[0]
                equipmentModel?.let {
                    if (equipmentModel.isMainDevice) {
                        // Main devices go through navigateToStep, which also honours skip flags.
                        navigateToStep(step, bean)
                    } else {
                        // Sub-devices are routed only for the bluetooth_normal and normal flags.
                        // Any other flag ends here without action.
                        when (step.flag) {
                            "bluetooth_normal" -> {
                                try {
                                    // When the launch supplied a main device id, the sub-device is
                                    // offered to that device only. The device must exist in
                                    // Business, and its model's childRange must contain the
                                    // scanned model code; otherwise an unsupported toast is shown.
                                    if (mac.isNotEmpty()) {
                                        val mainDevice =
                                            Business.getMainDevice(mac) ?: return
                                        GlobalModelUtils.findModelByModelCode(
                                            mainDevice.modelCode
                                        )?.let { mainParent ->
                                            if (mainParent.childRange?.contains(bean.modelCode) == true) {
                                                val bundle = Bundle()
                                                bundle.putInt("add_device_branch", 1)
                                                bundle.putInt("add_device_step", step.step)
                                                bundle.putParcelable("add_device_config", bean)
                                                bundle.putString("MID", mainDevice.mid)
                                                bundle.putString("iot_id", mainDevice.iotId)
                                                startActivity(
                                                    QMUIFragmentActivity.intentOf(
                                                        hostContext,
                                                        SmartConfigActivity::class.java,
                                                        AddSubDeviceStepFragment::class.java,
                                                        bundle
                                                    )
                                                )
                                                // Here the activity is not finished. needRefreshData
                                                // makes onResume call cameraScan.startCamera() again when the
                                                // user comes back.
                                                needRefreshData = true
                                            } else {
                                                ToastUtil.showShortToast(
                                                    TextManager.getText(
                                                        StringKey.ADD_DEVICE_UNSUPPORT_HINT
                                                    )
                                                )
                                            }
                                            // Both outcomes end onConfig here. If the parent model
                                            // cannot be found, the let is skipped and the return
                                            // further down is reached instead.
                                            return
                                        }
                                    } else {
                                        // With no main device id, the candidates are a copy of
                                        // Business.deviceList reduced to devices that match the
                                        // scanned model. Working on a copy keeps the removals out
                                        // of the shared list. Example: three devices with one
                                        // match leave a single candidate.
                                        val modelChildren = ArrayList(Business.deviceList)
                                        val iterator = modelChildren.listIterator()
                                        while (iterator.hasNext()) {
                                            val device = iterator.next()
                                            val equip = GlobalModelUtils.isDeviceMatch(device, equipmentModel)
                                            if (!equip) {
                                                iterator.remove()
                                            }
                                        }

                                        // No candidate means there is no main device to attach to,
                                        // so the Bluetooth step screen opens directly. MID carries
                                        // mac, which is empty on this branch.
                                        if (modelChildren.isEmpty()) {
                                            val bundle = Bundle()
                                            bundle.putInt("add_device_branch", 1)
                                            bundle.putInt("add_device_step", step.step)
                                            bundle.putParcelable("add_device_config", bean)
                                            bundle.putString("MID", mac)
                                            startActivity(
                                                QMUIFragmentActivity.intentOf(
                                                    hostContext,
                                                    SmartConfigActivity::class.java,
                                                    AddSubBleDeviceStepFragment::class.java,
                                                    bundle
                                                )
                                            )
                                            needRefreshData = true
                                        } else {
                                            // With candidates, the user picks how to add the
                                            // device. Choice 1 opens the Bluetooth step screen.
                                            // Choice 2 attaches through a main device: the single
                                            // candidate after checks, or a chooser when there are
                                            // several.
                                            val addMacTypeDialog =
                                                BleDeviceAddTypeDialog.DialogBuilder(hostContext)
                                            addMacTypeDialog.setSelectListener {
                                                when (it) {
                                                    1 -> {
                                                        val bundle = Bundle()
                                                        bundle.putInt("add_device_branch", 1)
                                                        bundle.putInt("add_device_step", step.step)
                                                        bundle.putParcelable(
                                                            "add_device_config",
                                                            bean
                                                        )
                                                        bundle.putString("MID", mac)
                                                        startActivity(
                                                            QMUIFragmentActivity.intentOf(
                                                                hostContext,
                                                                SmartConfigActivity::class.java,
                                                                AddSubBleDeviceStepFragment::class.java,
                                                                bundle
                                                            )
                                                        )
                                                        needRefreshData = true
                                                    }

                                                    2 -> {
                                                        if (modelChildren.size == 1) {
                                                            val key = modelChildren[0]
                                                            // enabled equal to 0 marks the candidate as disabled
                                                            // and shows a non-cancelable hint. A null enabled
                                                            // counts as enabled and moves on to the panel check.
                                                            if (key.enabled != null && key.enabled == 0) {
                                                                hintDialog?.let {
                                                                    if (it.isShowing) {
                                                                        hintDialog?.dismiss()
                                                                        hintDialog = null
                                                                    }
                                                                }
                                                                hintDialog = HintDialog.DialogBuilder(
                                                                    this@AddDeviceScanCodeActivity.hostContext
                                                                ).run {
                                                                    MiscUtils.showHintDialog(
                                                                        TextManager.Companion,
                                                                        StringKey.GATEWAY_DISABLE_HINT,
                                                                        this
                                                                    )
                                                                    // With both cancel paths turned off, neither the
                                                                    // back key nor an outside tap closes the hint. The
                                                                    // OK button and its AddDeviceEnableScanListener
                                                                    // handle the exit.
                                                                    dialog.setCancelable(false)
                                                                    dialog.setCanceledOnTouchOutside(false)
                                                                    setSingleButtonListener(
                                                                        TextManager.getText(
                                                                            StringKey.BUTTON_OK_TEXT
                                                                        ),
                                                                        AddDeviceEnableScanListener(
                                                                            this@AddDeviceScanCodeActivity
                                                                        )
                                                                    )
                                                                    fitHintGravity(false)
                                                                }
                                                                hintDialog?.show()
                                                            } else {
                                                                // A missing panel and a panel whose isTakeOn is
                                                                // false both count as offline. In either case the
                                                                // offline message is dispatched and decoding
                                                                // resumes.
                                                                val mainpanel = Business.getMainDevicePanel(modelChildren, key.mid)
                                                                if (mainpanel?.isTakeOn != true) {
                                                                    UtilityHelper.dispatchResult(
                                                                        TextManager.Companion,
                                                                        StringKey.DEVICE_OFFLINE
                                                                    )
                                                                    this@AddDeviceScanCodeActivity.cameraScan.setAnalyzeImage(true)
                                                                } else {
                                                                    try {
                                                                        val bundle = Bundle()
                                                                        bundle.putInt("add_device_branch", 1)
                                                                        bundle.putInt("add_device_step", step.step)
                                                                        bundle.putParcelable("add_device_config", bean)
                                                                        bundle.putString("MID", key.mid)
                                                                        bundle.putString("iot_id", key.iotId)
                                                                        this@AddDeviceScanCodeActivity.startActivity(
                                                                            QMUIFragmentActivity.intentOf(
                                                                                this@AddDeviceScanCodeActivity.hostContext,
                                                                                SmartConfigActivity::class.java,
                                                                                AddSubDeviceStepFragment::class.java,
                                                                                bundle
                                                                            )
                                                                        )
                                                                        needRefreshData = true
                                                                    } catch (e: IndexOutOfBoundsException) {
                                                                        e.printStackTrace()
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            // With several candidates, ChooseMainDeviceFragment
                                                            // receives the step and the config but no MID.
                                                            val bundle = Bundle()
                                                            bundle.putInt("add_device_branch", 1)
                                                            bundle.putInt("add_device_step", step.step)
                                                            bundle.putParcelable(
                                                                "add_device_config",
                                                                bean
                                                            )
                                                            startActivity(
                                                                QMUIFragmentActivity.intentOf(
                                                                    hostContext,
                                                                    SmartConfigActivity::class.java,
                                                                    ChooseMainDeviceFragment::class.java,
                                                                    bundle
                                                                )
                                                            )
                                                            needRefreshData = true
                                                        }
                                                    }
                                                }
                                            }
                                            // Cancelling the mode dialog without a choice sets
                                            // cameraScan.setAnalyzeImage(true), as the other abort paths do.
                                            addMacTypeDialog.dialog.setOnCancelListener(
                                                DialogCancelListener {
                                                    this@AddDeviceScanCodeActivity.cameraScan.setAnalyzeImage(true)
                                                }
                                            )
                                            // The selection is handled later by the listener
                                            // above, after onConfig has already returned.
                                            addMacTypeDialog.dialog.show()
                                        }
                                        return
                                    }
                                    return
                                } catch (e: IndexOutOfBoundsException) {
                                    // An IndexOutOfBoundsException anywhere in this branch is
                                    // printed, and onConfig then ends without navigating.
                                    e.printStackTrace()
                                }
                            }
                            "normal" -> {
                                // Same main-device check as in bluetooth_normal: the scanned model
                                // must fall within the parent model's childRange, or an
                                // unsupported toast is shown.
                                if (mac.isNotEmpty()) {
                                    val mainDevice =
                                        Business.getMainDevice(mac) ?: return
                                    GlobalModelUtils.findModelByModelCode(mainDevice.modelCode)?.let { mainParent ->
                                        if (mainParent.childRange?.contains(bean.modelCode) == true) {
                                            val bundle = CommonUtils.createIntBundle("add_device_branch", 1)
                                            CommonUtils.putStepAndConfig(
                                                step,
                                                bundle,
                                                "add_device_step",
                                                "add_device_config",
                                                bean
                                            )
                                            bundle.putString("MID", mainDevice.mid)
                                            bundle.putString("iot_id", mainDevice.iotId)
                                            startActivity(
                                                QMUIFragmentActivity.intentOf(
                                                    hostContext,
                                                    SmartConfigActivity::class.java,
                                                    AddSubDeviceStepFragment::class.java,
                                                    bundle
                                                )
                                            )
                                            needRefreshData = true
                                        } else {
                                            MiscUtils.showToast(
                                                TextManager.Companion,
                                                StringKey.ADD_DEVICE_UNSUPPORT_HINT
                                            )
                                        }
                                        return
                                    }
                                } else {
                                    // Candidates are filtered the same way as in bluetooth_normal,
                                    // but this flag offers no direct add. No candidate shows a
                                    // no-gateway hint. One candidate is checked and then used.
                                    // Several candidates open the chooser.
                                    val modelChildren =
                                        ArrayList(Business.deviceList)
                                    val iterator = modelChildren.listIterator()
                                    while (iterator.hasNext()) {
                                        val device = iterator.next()
                                        val equip = GlobalModelUtils.isDeviceMatch(device, equipmentModel)
                                        if (!equip) {
                                            iterator.remove()
                                        }
                                    }

                                    if (modelChildren.isEmpty()) {
                                        // This dialog is not stored in hintDialog, so the replace
                                        // logic elsewhere cannot dismiss it. Its dismissal goes to
                                        // CameraPermissionDismissListener.
                                        HintDialog.DialogBuilder(hostContext).run {
                                            MiscUtils.showHintDialog(
                                                TextManager.Companion,
                                                StringKey.ADD_CHILD_NO_GATEWAY_HINT,
                                                this
                                            )
                                            setSingleButtonText(
                                                TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)
                                            )
                                            fitHintGravity(false)
                                        }.apply {
                                            setOnDismissListener(
                                                CameraPermissionDismissListener(
                                                    this@AddDeviceScanCodeActivity
                                                )
                                            )
                                            show()
                                        }
                                    } else if (modelChildren.size == 1) {
                                        val key = modelChildren[0]
                                        // A disabled candidate, with enabled equal to 0, gets a
                                        // hint that cannot be cancelled. A null enabled proceeds
                                        // to the panel check.
                                        if (key.enabled != null && key.enabled == 0) {
                                            hintDialog?.let {
                                                if (it.isShowing) {
                                                    hintDialog?.dismiss()
                                                    hintDialog = null
                                                }
                                            }
                                            hintDialog = HintDialog.DialogBuilder(hostContext).run {
                                                MiscUtils.showHintDialog(
                                                    TextManager.Companion,
                                                    StringKey.GATEWAY_DISABLE_HINT,
                                                    this
                                                )
                                                dialog.setCancelable(false)
                                                dialog.setCanceledOnTouchOutside(false)
                                                // Confirming the disable hint calls cameraScan.setAnalyzeImage(true) and
                                                // leaves the user on the scanner.
                                                setSingleButtonListener(
                                                    TextManager.getText(StringKey.BUTTON_OK_TEXT)
                                                ) {
                                                    this@AddDeviceScanCodeActivity.cameraScan.setAnalyzeImage(true)
                                                }
                                                fitHintGravity(false)
                                            }
                                            hintDialog?.show()
                                        } else {
                                            // An offline or missing panel shows the offline
                                            // message and resumes decoding instead of opening the
                                            // step screen.
                                            val mainpanel = Business.getMainDevicePanel(modelChildren, key.mid)
                                            if (mainpanel?.isTakeOn != true) {
                                                UtilityHelper.dispatchResult(
                                                    TextManager.Companion,
                                                    StringKey.DEVICE_OFFLINE
                                                )
                                                this@AddDeviceScanCodeActivity.cameraScan.setAnalyzeImage(true)
                                            } else {
                                                try {
                                                    val bundle = Bundle()
                                                    bundle.putInt("add_device_branch", 1)
                                                    bundle.putInt("add_device_step", step.step)
                                                    bundle.putParcelable("add_device_config", bean)
                                                    bundle.putString("MID", key.mid)
                                                    bundle.putString("iot_id", key.iotId)
                                                    this@AddDeviceScanCodeActivity.startActivity(
                                                        QMUIFragmentActivity.intentOf(
                                                            this@AddDeviceScanCodeActivity.hostContext,
                                                            SmartConfigActivity::class.java,
                                                            AddSubDeviceStepFragment::class.java,
                                                            bundle
                                                        )
                                                    )
                                                    needRefreshData = true
                                                } catch (e: IndexOutOfBoundsException) {
                                                    e.printStackTrace()
                                                }
                                            }
                                        }
                                    } else {
                                        // With several candidates, the chooser screen gets branch
                                        // 1, the step and the config, but no MID.
                                        val bundle = CommonUtils.createIntBundle("add_device_branch", 1)
                                        CommonUtils.putStepAndConfig(
                                            step,
                                            bundle,
                                            "add_device_step",
                                            "add_device_config",
                                            bean
                                        )
                                        startActivity(
                                            QMUIFragmentActivity.intentOf(
                                                hostContext,
                                                SmartConfigActivity::class.java,
                                                ChooseMainDeviceFragment::class.java,
                                                bundle
                                            )
                                        )
                                        needRefreshData = true
                                    }
                                }
                            }
                        }
                    }


                }
            }
        }
    }

    /**
     * Opens the screen for a main-device step, first walking past steps marked to be skipped. A
     * skipped step recurses into the last step numbered one higher in the same group. Each call
     * raises the step number and the size guard stops the chain, so the recursion ends. Example:
     * steps 1 (skip) and 2 in group 0 open step 2's screen. If step 2 were also skipped, 2 > 2
     * fails and nothing opens.
     */
    private fun navigateToStep(step: AddDeviceStep, bean: AddDeviceConfigBean) {
        // skip comes from the "skip" key of the custom JSON. A null customParam, malformed JSON or
        // a missing key all throw JSONException and count as not skipped.
        val skip = if (step.hasCustomParam) {
            try {
                JSONObject(step.customParam ?: "").getBoolean("skip")
            } catch (e: JSONException) {
                false
            }
        } else {
            false
        }
        if (skip) {
            var skipStep: AddDeviceStep? = null
            // The guard compares the list size with the step number. With three entries, step 3
            // finds no successor and the chain stops there.
            if (bean.steps.size > step.step) {
                skipStep =
                    bean.steps
                        .filter { newStep -> newStep.step == step.step + 1 && newStep.group == step.group }
                        .lastOrNull()
            }
            skipStep?.let { navigateToStep(it, bean) }
            return
        }
        // Unlike the type-1 map in onConfig, this map also sends bluetooth_normal to
        // AddSubBleDeviceStepFragment. Unknown flags open nothing.
        val fragmentClass =
            when (step.flag) {
                "normal" -> AddMainDeviceStepFragment::class.java
                "wifi" -> AddMainDeviceWifiFragment::class.java
                "ap_config" -> AddMainDeviceApFragment::class.java
                "smart_config" -> AddMainDeviceFragment::class.java
                "ap_wifi" -> AddMainDeviceApWifiFragment::class.java
                "scan_select" -> AddMainDeviceScanCodeHintFragment::class.java
                "bluetooth_normal" -> AddSubBleDeviceStepFragment::class.java
                "lan_wifi_select" -> AddMainDeviceConnectionChooseFragment::class.java
                "scan_config" -> AddWiredMainDeviceFragment::class.java
                else -> null
            }
        fragmentClass?.let {
            val bundle = CommonUtils.createIntBundle("add_device_branch", 1)
            CommonUtils.putStepAndConfig(step, bundle, "add_device_step", "add_device_config", bean)
            // Screens reached from here always get need_filter false and isScan true, whatever was
            // passed in at launch.
            bundle.putBoolean("need_filter", false)
            bundle.putBoolean("isScan", true)
            startActivity(
                QMUIFragmentActivity.intentOf(
                    hostContext,
                    SmartConfigActivity::class.java,
                    it,
                    bundle
                )
            )
            // Finishes only when a screen was started.
            finish()
        }
    }

    /**
     * EventBus subscriber. With the default posting thread mode it runs on the poster's thread, so
     * finish is moved onto the UI thread. Every other action is ignored.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.action == Action.FINISH_SCAN_CODE) {
            runOnUiThread(this::finish)
        }
    }

    /**
     * Acts only when the device is null. It then opens AddWiredMainDeviceFragment for the last
     * scan_config step of the stored config, passing time, deviceId and the timestamp taken before
     * addDeviceByCode. Without a stored config or such a step, nothing happens.
     */
    override fun onDeviceAdded(time: Int, device: MainDevice?, deviceId: String?) {
        if (device == null) {
            val lastStep = addDeviceConfig?.steps
                ?.filter { step -> step.flag == "scan_config" }
                ?.lastOrNull()
            lastStep?.let { step ->
                val bundle = Bundle()
                bundle.putBoolean("need_filter", needFilter)
                bundle.putParcelable("add_device_config", addDeviceConfig)
                bundle.putInt("add_device_step", step.step)
                // The branch comes from the step's own group, not from addDeviceBranch.
                bundle.putInt("add_device_branch", step.group)
                bundle.putInt("time", time)
                bundle.putString("device_id", deviceId)
                bundle.putLong("addWiredTimestamp", addWiredTimestamp)
                startActivity(
                    QMUIFragmentActivity.intentOf(
                        hostContext,
                        SmartConfigActivity::class.java,
                        AddWiredMainDeviceFragment::class.java,
                        bundle
                    )
                )
                finish()
            }
        }
    }

    /**
     * Reads the launch extras after super.onCreate. The permission launcher is registered here
     * because activity-result launchers must be registered before the activity reaches STARTED.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mac = intent.getStringExtra("MID") ?: ""
        scanType = intent.getIntExtra("type", 0)
        // Only type 1 reads the nested "data" bundle. Branch, step and filter are taken from it
        // only when it carries a config parcel.
        if (scanType == 1) {
            intent.getBundleExtra("data")?.let {
                addDeviceConfig =
                    it.getParcelable("add_device_config")
                if (addDeviceConfig != null) {
                    addDeviceBranch = it.getInt("add_device_branch")
                    addDeviceStep = it.getInt("add_device_step")
                    needFilter = it.getBoolean("need_filter")
                    it.getBoolean("isScan")
                }
            }
        }
        requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                if (it) {
                    cameraScan.startCamera()
                } else {
                    requestCameraPermission()
                }
            }
    }

    /**
     * Releases the camera and drops the dialog reference so that neither outlives the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraScan.release()
        hintDialog?.dismiss()
        hintDialog?.cancel()
        hintDialog = null
    }

    /**
     * On every resume, reattaches this activity as the presenter's view, repeats the permission
     * check when flagged, and restarts the camera after a return from a sub-device screen.
     */
    override fun onResume() {
        super.onResume()
        requirePresenter().view = this
        if (permissionRequested) {
            permissionRequested = false
            requestCameraPermission()
        }
        if (needRefreshData) {
            if (PermissionCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                cameraScan.startCamera()
                needRefreshData = false
            }
        }
    }
}
