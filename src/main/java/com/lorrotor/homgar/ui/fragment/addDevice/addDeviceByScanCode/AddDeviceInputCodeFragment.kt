/*
 * Shows a screen where the user types a device code, sends it to AddDevicePresenter for lookup,
 * and then routes the add-device flow from the configuration the presenter returns. onCreate reads
 * the arguments that initView and onConfig later branch on, and initView binds the views that
 * initData attaches listeners to, so initView must have run before initData. When "type" is 1,
 * onConfig continues from the stored step of the passed configuration, either pushing the next
 * step fragment or asking the presenter for a wired add, which comes back through onDeviceAdded.
 * For any other type, onConfig starts from the returned configuration's first step and picks a
 * main-device or sub-device path depending on the model and on the matching gateways.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.widget.dialog.BleDeviceAddTypeDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity

import app.device.AddDevicePresenter
import app.device.mvp.RealDeviceView

import text.StringKey
import app.text.TextManager
import app.text.ToastUtil

import app.activity.ReactViewUtils.getHomGarActivity

import ui.onSingleClick

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements RealDeviceView so that presenter results (onConfig, onDeviceAdded, onError, onStatus,
 * showToast) are delivered to this fragment.
 */
class AddDeviceInputCodeFragment : BaseMvpFragment<AddDevicePresenter>(), RealDeviceView {
    /**
     * Holds the "MID" argument, or an empty string when it is absent; onConfig sends sub-devices
     * to this gateway when the value is non-empty and searches the device list for gateways when
     * it is empty.
     */
    private var mid: String = ""
    /**
     * Read from the arguments only when fragmentType is 1 and a config was passed; otherwise it
     * stays 0.
     */
    private var addDeviceBranch = 0
    /**
     * Holds the step number the caller was on; onConfig looks for entries numbered one higher than
     * this.
     */
    private var addDeviceStep = 0
    /**
     * Holds the "type" argument. 1 selects the serial-number texts and the step-continuation path
     * in onConfig; any other value selects the code texts and the first-step path.
     */
    private var fragmentType = 0
    /**
     * Set from the arguments only for type 1, so it is null for every other type and the Next
     * click then scans without a model filter.
     */
    private var addDeviceConfig: AddDeviceConfigBean? = null
    private var needFilter = false

    /**
     * Set in onConfig just before addDeviceByCode is called and forwarded by onDeviceAdded; it
     * stays 0 if onDeviceAdded runs without that path having been taken.
     */
    private var addWiredTimestamp: Long = 0

    private lateinit var backButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var subTitleView: TextView
    private lateinit var hintView: TextView
    private lateinit var verifyCodeInput: EditText
    private lateinit var nextButton: Button

    /**
     * Keeps only the error dialog, so that a later onError can dismiss one that is still showing
     * before opening a new one.
     */
    private var hintDialog: HintDialog? = null

    override fun getLayoutId(): Int = R.layout.fragment_add_device_input_code

    override fun initData() {
        backButton.onSingleClick { popBackStack() }
        verifyCodeInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i2: Int,
                i3: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
            // Recomputed after every edit: 7 characters leave Next disabled and 8 or more enable
            // it. There is no upper bound and no check on the characters themselves.
            override fun afterTextChanged(editable: Editable) {
                val length = editable.length
                nextButton.setEnabled(length >= 8)
            }
        })
        nextButton.onSingleClick {
            try {
                val code = verifyCodeInput.text.toString()
                if (addDeviceConfig != null) {
                    // When the config lists model codes, the first lookup is limited to those
                    // models, passed as an IntArray.
                    val allModelCodes = addDeviceConfig?.allModelCodes
                    val intArray = if (addDeviceConfig == null || allModelCodes == null) null else allModelCodes.toIntArray()
                    // Retry without the model filter when the filtered lookup gives nothing
                    if (presenter.scanDevice(code, false, intArray) == null) {
                        presenter.scanDevice(code, false, null)
                    }
                } else {
                    presenter.scanDevice(code, false, null)
                }
            } catch (e2: NumberFormatException) {
                e2.printStackTrace()
            }
        }
    }

    override fun initView() {
        // The presenter is created here rather than in onCreate, and the view link is set again in
        // onResume.
        presenter = AddDevicePresenter()
        presenter.view = this

        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        subTitleView = requireView().findViewById(R.id.tvSubTitle)
        hintView = requireView().findViewById(R.id.tvHint)
        verifyCodeInput = requireView().findViewById(R.id.etVerifyCode)
        nextButton = requireView().findViewById(R.id.btnNext)

        titleView.text = TextManager.getText(StringKey.ADD_DEVICE_INPUT_CODE)
        // Type 1 asks for a serial number; every other type asks for a device code.
        if (fragmentType == 1) {
            subTitleView.text = TextManager.getText(StringKey.ADD_DEVICE_INPUT_SN_TITLE)
            hintView.text = TextManager.getText(StringKey.ADD_DEVICE_INPUT_SN_HINT)
            verifyCodeInput.hint = TextManager.getText(StringKey.ENTER_DEVICE_SN_CODE_HINT)
        } else {
            subTitleView.text = TextManager.getText(StringKey.ADD_DEVICE_INPUT_TITLE)
            hintView.text = TextManager.getText(StringKey.ADD_DEVICE_INPUT_HINT)
            verifyCodeInput.hint = TextManager.getText(StringKey.ENTER_DEVICE_CODE_HINT)
        }
        nextButton.text = TextManager.getText(StringKey.BUTTON_NEXT_TEXT)
    }

    /**
     * Receives the configuration found for the entered code. Every route ends in one of four
     * outcomes: starting an activity or fragment for the next step, calling the presenter, showing
     * a toast or dialog, or returning silently when a lookup yields nothing.
     */
    override fun onConfig(addDeviceConfig: AddDeviceConfigBean) {
        if (fragmentType == 1) {
            // Copies the serial number found for the code into the stored config. If no config was
            // stored, this does nothing and the next line returns.
            this.addDeviceConfig?.sn = addDeviceConfig.sn

            val bean = this.addDeviceConfig ?: return
            // The stored step must be below the step count; for example, with 3 steps and
            // addDeviceStep 3 nothing happens.
            if (bean.steps.size <= addDeviceStep) return
            val steps = bean.steps
            val arrayList = ArrayList<AddDeviceStep>()
            // Collects entries numbered addDeviceStep + 1 in the current branch; for example, step
            // 2 on branch 0 matches entries that have step 3 and group 0.
            for (obj in steps) {
                if (obj.step == addDeviceStep + 1 && obj.group == addDeviceBranch) {
                    arrayList.add(obj)
                }
            }

            // When several entries share that number and group, the last one in list order is
            // used.
            var lastAddDeviceStep: AddDeviceStep? = null
            for (next in arrayList) {
                lastAddDeviceStep = next
            }

            val addDeviceStep2 = lastAddDeviceStep ?: return
            // A wired step does not open a fragment here: the wired map is cleared, the request
            // time is stamped, and the presenter is asked to add the device by serial number. Its
            // answer arrives in onDeviceAdded. A null serial number returns without sending a
            // request.
            if ("scan_config" == addDeviceStep2.flag) {
                val business = Business
                business.addWiredDeviceMap.clear()
                // Adds apiTimeDiff to the local clock; for example, an offset of 1500 and a clock
                // of 1,000,000 ms gives 1,001,500.
                addWiredTimestamp =
                    business.apiTimeDiff + System.currentTimeMillis()
                presenter.addDeviceByCode(bean.sn ?: return)
                return
            }
            // The next fragment gets the same config and branch, with the step set to the matched
            // entry's number.
            val bundle = Bundle()
            bundle.putBoolean("need_filter", needFilter)
            bundle.putParcelable("add_device_config", bean)
            bundle.putInt("add_device_step", addDeviceStep2.step)
            bundle.putInt("add_device_branch", addDeviceBranch)
            var fragment: BaseFragment? = null
            // Any flag not listed leaves fragment null, so nothing is opened.
            when (addDeviceStep2.flag) {
                "ap_config" -> {
                    fragment = AddMainDeviceApFragment()
                    fragment.setArguments(bundle)
                }
                "ap_wifi" -> {
                    fragment = AddMainDeviceApWifiFragment()
                    fragment.setArguments(bundle)
                }
                "lan_wifi_select" -> {
                    fragment = AddMainDeviceConnectionChooseFragment()
                    fragment.setArguments(bundle)
                }
                "normal" -> {
                    fragment = AddMainDeviceStepFragment()
                    fragment.setArguments(bundle)
                }
                "scan_config" -> {
                    fragment = AddWiredMainDeviceFragment()
                    fragment.setArguments(bundle)
                }
                "scan_select" -> {
                    fragment = AddMainDeviceScanCodeHintFragment()
                    fragment.setArguments(bundle)
                }
                "smart_config" -> {
                    fragment = AddMainDeviceFragment()
                    fragment.setArguments(bundle)
                }
                "wifi" -> {
                    fragment = AddMainDeviceWifiFragment()
                    fragment.setArguments(bundle)
                }
            }
            // Pushes the fragment inside the current activity, whereas the other routes in this
            // class start SmartConfigActivity.
            fragment?.let { startFragment(it) }

        } else {
            // A config with no steps ends here without any message.
            if (addDeviceConfig.steps.isEmpty()) return
            val modelCode = addDeviceConfig.modelCode
            // If no model is known for the returned model code, none of the branches below runs.
            val findModelByModelCode = GlobalModelUtils.findModelByModelCode(modelCode)
            val addDeviceStep = addDeviceConfig.steps[0]
            if (findModelByModelCode != null) {
                // Main devices go straight to navigateToStep using the first step.
                if (findModelByModelCode.isMainDevice) {
                    navigateToStep(addDeviceStep, addDeviceConfig)
                    return
                }
                val flag = addDeviceStep.flag
                // Sub-devices are handled only for the "bluetooth_normal" and "normal" first-step
                // flags; any other flag does nothing.
                if ("bluetooth_normal" == flag) {
                    try {
                        // A non-empty mid fixes the gateway, so the only check is whether that
                        // gateway accepts this model.
                        if (mid.isNotEmpty()) {
                            val mainDevice =
                                Business.getMainDevice(mid) ?: return
                            val findModelByModelCode2 =
                                GlobalModelUtils.findModelByModelCode(
                                    mainDevice.modelCode
                                )
                            if (findModelByModelCode2 != null) {
                                val configModelCode =
                                    addDeviceConfig.modelCode
                                // The gateway's childRange must contain the config's model code. A
                                // null childRange counts as not accepted and leads to the
                                // unsupported toast.
                                if (findModelByModelCode2.childRange?.any { it == configModelCode } == true) {
                                    val bundle = Bundle()
                                    bundle.putInt("add_device_branch", 1)
                                    bundle.putInt(
                                        "add_device_step",
                                        addDeviceStep.step
                                    )
                                    bundle.putParcelable(
                                        "add_device_config",
                                        addDeviceConfig
                                    )
                                    bundle.putString(
                                        "MID",
                                        mainDevice.mid
                                    )
                                    bundle.putString(
                                        "iot_id",
                                        mainDevice.iotId
                                    )
                                    startActivity(
                                        QMUIFragmentActivity.intentOf(
                                            appContext,
                                            SmartConfigActivity::class.java,
                                            AddSubDeviceStepFragment::class.java,
                                            bundle
                                        )
                                    )
                                } else {
                                    ToastUtil.showShortToast(
                                        TextManager.getText(
                                            StringKey.ADD_DEVICE_UNSUPPORT_HINT
                                        )
                                    )
                                }
                            }
                        } else {
                            // The list is cloned so that the removals below change only the copy
                            // and never Business.deviceList.
                            @Suppress("UNCHECKED_CAST")
                            val arrayList =
                                Business.deviceList.clone() as ArrayList<MainDevice>
                            // Keep only the gateways that accept this sub-device model
                            var index = 0
                            // The index advances only when an element is kept. After a removeAt,
                            // the next element moves into the same index: in [A, B, C] with B not
                            // matching, B is removed at index 1 and C is then checked at index 1.
                            while (index < arrayList.size) {
                                if (!GlobalModelUtils.isDeviceMatch(arrayList[index], findModelByModelCode)) {
                                    arrayList.removeAt(index)
                                    continue
                                }
                                index++
                            }
                            // With no matching gateway, the Bluetooth path skips the choice dialog
                            // and opens the BLE sub-device step directly. Here mid is the empty
                            // value.
                            if (arrayList.isEmpty()) {
                                val bundle2 = Bundle()
                                bundle2.putInt("add_device_branch", 1)
                                bundle2.putInt("add_device_step", addDeviceStep.step)
                                bundle2.putParcelable(
                                    "add_device_config",
                                    addDeviceConfig
                                )
                                bundle2.putString("MID", mid)
                                startActivity(
                                    QMUIFragmentActivity.intentOf(
                                        appContext,
                                        SmartConfigActivity::class.java, AddSubBleDeviceStepFragment::class.java, bundle2
                                    )
                                )
                                return
                            }
                            // With at least one matching gateway, the user chooses how to add the
                            // device. The selection values 1 and 2 lead to different routes; any
                            // other value does nothing.
                            val dialogBuilder =
                                BleDeviceAddTypeDialog.DialogBuilder(
                                    appContext
                            )
                            dialogBuilder.setSelectListener({ i: Int ->
                                if (i == 1) {
                                    val bundle3 = Bundle()
                                    bundle3.putInt("add_device_branch", 1)
                                    bundle3.putInt(
                                        "add_device_step",
                                        addDeviceStep.step
                                    )
                                    bundle3.putParcelable(
                                        "add_device_config",
                                        addDeviceConfig
                                    )
                                    bundle3.putString("MID", mid)
                                    startActivity(
                                        QMUIFragmentActivity.intentOf(
                                            appContext,
                                            SmartConfigActivity::class.java, AddSubBleDeviceStepFragment::class.java, bundle3
                                        )
                                    )
                                } else if (i == 2) {
                                    // Choice 2 with exactly one gateway checks and uses that
                                    // gateway; with several gateways, the user picks one in
                                    // ChooseMainDeviceFragment.
                                    if (arrayList.size == 1) {
                                        val mainDevice2 = arrayList[0]
                                        val enabled =
                                            mainDevice2.enabled
                                        // A null enabled value counts as enabled; only 0 falls
                                        // through to the gateway-disabled toast below.
                                        if (enabled == null || enabled != 0) {
                                            // The panel is looked up in the filtered list. A
                                            // missing panel or one whose isTakeOn is false shows
                                            // the offline toast and opens nothing.
                                            val mainDevicePanel =
                                                Business.getMainDevicePanel(
                                                    arrayList,
                                                    mainDevice2.mid
                                                )
                                            if (mainDevicePanel == null || !mainDevicePanel.isTakeOn) {
                                                ToastUtil.showShortToast(
                                                    TextManager.getText(StringKey.DEVICE_OFFLINE)
                                                )
                                                return@setSelectListener
                                            }
                                            try {
                                                val bundle4 = Bundle()
                                                bundle4.putInt("add_device_branch", 1)
                                                bundle4.putInt(
                                                    "add_device_step",
                                                    addDeviceStep.step
                                                )
                                                bundle4.putParcelable(
                                                    "add_device_config",
                                                    addDeviceConfig
                                                )
                                                bundle4.putString("MID", mainDevice2.mid)
                                                bundle4.putString(
                                                    "iot_id",
                                                    mainDevice2.iotId
                                                )
                                                startActivity(
                                                    QMUIFragmentActivity.intentOf(
                                                        appContext,
                                                        SmartConfigActivity::class.java,
                                                        AddSubDeviceStepFragment::class.java,
                                                        bundle4
                                                    )
                                                )
                                                // Returning here keeps the gateway-disabled toast
                                                // below from also showing after a successful start.
                                                return@setSelectListener
                                            } catch (e: IndexOutOfBoundsException) {
                                                e.printStackTrace()
                                                return@setSelectListener
                                            }
                                        }
                                        // Reached only when the single gateway has enabled equal
                                        // to 0.
                                        ToastUtil.showShortToast(
                                            TextManager.getText(StringKey.GATEWAY_DISABLE_HINT)
                                        )
                                    } else {
                                        // No MID is passed here, because the chosen gateway is
                                        // picked on the next screen.
                                        val bundle5 = Bundle()
                                        bundle5.putInt("add_device_branch", 1)
                                        bundle5.putInt(
                                            "add_device_step",
                                            addDeviceStep.step
                                        )
                                        bundle5.putParcelable(
                                            "add_device_config",
                                            addDeviceConfig
                                        )
                                        startActivity(
                                            QMUIFragmentActivity.intentOf(
                                                appContext,
                                                SmartConfigActivity::class.java, ChooseMainDeviceFragment::class.java, bundle5
                                            )
                                        )
                                    }
                                }
                            })
                            dialogBuilder.dialog.show()
                        }
                    } catch (e: IndexOutOfBoundsException) {
                        e.printStackTrace()
                    }
                } else if ("normal" == flag) {
                    // Follows the same gateway rules as the Bluetooth branch, except that having
                    // no matching gateway shows a hint dialog instead of opening a BLE step.
                    if (mid.isNotEmpty()) {
                        val mainDevice3 =
                            Business.getMainDevice(mid) ?: return
                        val findModelByModelCode3 =
                            GlobalModelUtils.findModelByModelCode(
                                mainDevice3.modelCode
                            )
                        if (findModelByModelCode3 != null) {
                            val configModelCode =
                                addDeviceConfig.modelCode
                            if (findModelByModelCode3.childRange?.any { it == configModelCode } == true) {
                                val intBundle = Bundle()
                                intBundle.putInt("add_device_branch", 1)
                                intBundle.putInt("add_device_step", addDeviceStep.step)
                                intBundle.putParcelable("add_device_config", addDeviceConfig)
                                intBundle.putString("MID", mainDevice3.mid)
                                intBundle.putString(
                                    "iot_id",
                                    mainDevice3.iotId
                                )
                                startActivity(
                                    QMUIFragmentActivity.intentOf(
                                        appContext,
                                        SmartConfigActivity::class.java,
                                        AddSubDeviceStepFragment::class.java,
                                        intBundle
                                    )
                                )
                            } else {
                                ToastUtil.showShortToast(
                                    TextManager.getText(
                                        StringKey.ADD_DEVICE_UNSUPPORT_HINT
                                    )
                                )
                            }
                        }
                    } else {
                        // The device list is filtered on a clone, as in the Bluetooth branch, so
                        // Business.deviceList is not changed.
                        @Suppress("UNCHECKED_CAST")
                        val arrayList =
                            Business.deviceList.clone() as ArrayList<MainDevice>
                        // Keep only the gateways that accept this sub-device model
                        var index = 0
                        while (index < arrayList.size) {
                            if (!GlobalModelUtils.isDeviceMatch(arrayList[index], findModelByModelCode)) {
                                arrayList.removeAt(index)
                                continue
                            }
                            index++
                        }
                        // With no matching gateway, only a confirm dialog is shown; its button
                        // just dismisses it.
                        if (arrayList.isEmpty()) {
                            val dialogBuilder2 =
                                HintDialog.DialogBuilder(
                                    appContext
                            )
                            dialogBuilder2.setHintText(
                                TextManager.getText(StringKey.ADD_CHILD_NO_GATEWAY_HINT)
                            )
                            dialogBuilder2.setSingleButtonListener(
                                TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)
                            ) { it.dismiss() }
                            dialogBuilder2.fitHintGravity(false).show()
                        } else if (arrayList.size == 1) {
                            val mainDevice4 = arrayList[0]
                            val enabled2 =
                                mainDevice4.enabled
                            // As above, null enabled counts as enabled and 0 leads to the
                            // gateway-disabled toast in the else branch.
                            if (enabled2 == null || enabled2 != 0) {
                                val mainDevicePanel2 =
                                    Business.getMainDevicePanel(
                                        arrayList,
                                        mainDevice4.mid
                                    )
                                // An offline or missing panel stops the flow with a toast.
                                if (mainDevicePanel2 == null || !mainDevicePanel2.isTakeOn) {
                                    ToastUtil.showShortToast(
                                        TextManager.getText(StringKey.DEVICE_OFFLINE)
                                    )
                                    return
                                }
                                try {
                                    val bundle6 = Bundle()
                                    bundle6.putInt("add_device_branch", 1)
                                    bundle6.putInt(
                                        "add_device_step",
                                        addDeviceStep.step
                                    )
                                    bundle6.putParcelable(
                                        "add_device_config",
                                        addDeviceConfig
                                    )
                                    bundle6.putString("MID", mainDevice4.mid)
                                    bundle6.putString("iot_id", mainDevice4.iotId)
                                    startActivity(
                                        QMUIFragmentActivity.intentOf(
                                            appContext,
                                            SmartConfigActivity::class.java, AddSubDeviceStepFragment::class.java, bundle6
                                        )
                                    )
                                } catch (e: IndexOutOfBoundsException) {
                                    e.printStackTrace()
                                }
                            } else {
                                ToastUtil.showShortToast(
                                    TextManager.getText(StringKey.GATEWAY_DISABLE_HINT)
                                )
                            }
                        } else {
                            // Several matching gateways: the user chooses one on the next screen.
                            val intBundle2 = Bundle()
                            intBundle2.putInt("add_device_branch", 1)
                            intBundle2.putInt("add_device_step", addDeviceStep.step)
                            intBundle2.putParcelable("add_device_config", addDeviceConfig)
                            startActivity(
                                QMUIFragmentActivity.intentOf(
                                    appContext,
                                    SmartConfigActivity::class.java, ChooseMainDeviceFragment::class.java, intBundle2
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the screen for a step, or skips it and moves on to the next one, recursing while the
     * steps keep asking to be skipped.
     */
    fun navigateToStep(addDeviceStep: AddDeviceStep, addDeviceConfig: AddDeviceConfigBean) {
        // Holds whether to skip. It becomes true only when customParam is JSON with a boolean
        // "skip" of true, such as {"skip":true}. A missing key or unparsable text throws
        // JSONException and leaves it false.
        var z = false
        if (addDeviceStep.hasCustomParam) {
            try {
                val customParam = addDeviceStep.customParam
                if (customParam != null) {
                    z = JSONObject(customParam).getBoolean("skip")
                }
            } catch (unused: JSONException) {
                z = false
            }
        }
        if (z) {
            // The step number must be below the step count; otherwise nothing is opened.
            if (addDeviceConfig.steps.size <= addDeviceStep.step) return
            val steps = addDeviceConfig.steps
            val arrayList = ArrayList<AddDeviceStep>()
            for (obj in steps) {
                // Matches on the step's own group, not on addDeviceBranch.
                if (obj.step == addDeviceStep.step + 1 && obj.group == addDeviceStep.group) {
                    arrayList.add(obj)
                }
            }

            var lastStep: AddDeviceStep? = null
            for (next in arrayList) {
                lastStep = next
            }

            // If no next step exists, the recursion ends without opening anything.
            lastStep?.let { navigateToStep(it, addDeviceConfig) }
            return
        }

        val flag = addDeviceStep.flag

        var targetClass: Class<out BaseFragment>? = null
        // Any flag not listed leaves targetClass null, so nothing is started and the host activity
        // is not finished.
        when (flag) {
            "ap_config" -> targetClass = AddMainDeviceApFragment::class.java
            "ap_wifi" -> targetClass = AddMainDeviceApWifiFragment::class.java
            "bluetooth_normal" -> targetClass = AddSubBleDeviceStepFragment::class.java
            "lan_wifi_select" -> targetClass = AddMainDeviceConnectionChooseFragment::class.java
            "normal" -> targetClass = AddMainDeviceStepFragment::class.java
            "scan_config" -> targetClass = AddWiredMainDeviceFragment::class.java
            "scan_select" -> targetClass = AddMainDeviceScanCodeHintFragment::class.java
            "smart_config" -> targetClass = AddMainDeviceFragment::class.java
            "wifi" -> targetClass = AddMainDeviceWifiFragment::class.java
        }

        targetClass?.let {
            val intBundle = Bundle()
            // The branch is always 1 here, with need_filter false and isScan true, whatever the
            // step's group is.
            intBundle.putInt("add_device_branch", 1)
            intBundle.putInt("add_device_step", addDeviceStep.step)
            intBundle.putParcelable("add_device_config", addDeviceConfig)
            intBundle.putBoolean("need_filter", false)
            intBundle.putBoolean("isScan", true)
            startActivity(
                QMUIFragmentActivity.intentOf(
                    appContext,
                    SmartConfigActivity::class.java,
                    it,
                    intBundle
                )
            )
            // The host activity is finished only after the new one has been started; if
            // getHomGarActivity returns null, it stays open.
            val homGarActivity = getHomGarActivity(this)
            if (homGarActivity != null) {
                homGarActivity.finish()
            }
        }
    }

    override fun showToast(str: String) {
        ToastUtil.showShortToast(str)
    }

    override fun onStatus(status: String) = showMessage(status)

    /**
     * Dismisses an error dialog that is still showing before opening a new one, so at most one
     * tracked error dialog is visible at a time.
     */
    override fun onError(str: String) {
        hintDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                hintDialog = null
            }
        }
        val dialogBuilder = HintDialog.DialogBuilder(
            appContext
        )
        dialogBuilder.setHintText(str)
        // A touch outside the dialog does not close it, so the user has to use the button.
        dialogBuilder.dialog.setCanceledOnTouchOutside(false)
        dialogBuilder.setSingleButtonListener(
            TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)
        ) { }
        val fitHintGravity = dialogBuilder.fitHintGravity(false)
        hintDialog = fitHintGravity
        fitHintGravity?.show()
    }

    /**
     * Arguments are required: requireArguments throws when the fragment was created without them.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        mid = requireArguments().getString("MID", "")
        fragmentType = requireArguments().getInt("type", 0)
        // For types other than 1, the config, step, branch and filter keep their defaults.
        if (fragmentType != 1) return
        addDeviceConfig = requireArguments().getParcelable("add_device_config")
        if (addDeviceConfig != null) {
        addDeviceBranch = requireArguments().getInt("add_device_branch")
        addDeviceStep = requireArguments().getInt("add_device_step")
        needFilter = requireArguments().getBoolean("need_filter")
        requireArguments().getBoolean("isScan")
        }
    }

    override fun onResume() {
        super.onResume()
        // Sets the view link on the presenter again each time the fragment returns to the
        // foreground.
        presenter.view = this
    }

    /**
     * Continues the wired add started in onConfig. It proceeds only when mainDevice is null, then
     * opens AddWiredMainDeviceFragment for the last "scan_config" step in the whole config and
     * finishes the host activity.
     */
    override fun onDeviceAdded(i: Int, mainDevice: MainDevice?, str: String?) {

        if (mainDevice != null) return

        val bean = addDeviceConfig
        var lastStep: AddDeviceStep? = null
        if (bean != null) {
            val steps = bean.steps
            if (steps != null) {
                // The filter covers every group, not only the current branch, and the index is
                // ignored.
                val arrayList = steps.filterIndexed { _, next -> "scan_config" == next.flag }

                for (next2 in arrayList) {
                    lastStep = next2
                }
            }
        }
        // Without a stored config or a "scan_config" step, the callback does nothing.
        if (lastStep == null) {
            return
        }
        val bundle = Bundle()
        bundle.putBoolean("need_filter", needFilter)
        bundle.putParcelable("add_device_config", addDeviceConfig)
        bundle.putInt("add_device_step", lastStep.step)
        // The branch comes from the matched step's group, not from addDeviceBranch.
        bundle.putInt("add_device_branch", lastStep.group)
        // Passes on the callback's integer under "time", the device id string, and the timestamp
        // stamped in onConfig.
        bundle.putInt("time", i)
        bundle.putString("device_id", str)
        bundle.putLong("addWiredTimestamp", addWiredTimestamp)
        startActivity(
            QMUIFragmentActivity.intentOf(
                appContext,
                SmartConfigActivity::class.java,
                AddWiredMainDeviceFragment::class.java,
                bundle
            )
        )
        getHomGarActivity(this)?.finish()
    }

}
