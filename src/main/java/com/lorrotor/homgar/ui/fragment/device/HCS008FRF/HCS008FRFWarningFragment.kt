/*
 * Lets the user edit a sub-device's water warning settings: a detection period and a usage
 * threshold. Both are then sent to the device through SubDeviceParamPresenter. onCreate copies the
 * stored flowMeterWarningDuration and flowMeterWarningValue into warningDuration and warningValue.
 * initView looks up the views and renders those numbers, and initData wires the picker, the volume
 * dialog and the buttons to edit the two fields and rebuild the labels. Saving compares both
 * fields with the stored sub-device and sends an edited copy only when they differ; the screen
 * closes once onParamUpdated fires. Both back paths offer to save first when there are unsaved
 * edits.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS008FRF

import app.activity.ReactViewUtils.getHomGarActivity
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.WheelPicker.WheelPicker
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.WaterVolumeDialog
import app.device.SubDeviceParamPresenter
import app.dialog.MiscUtils.showHintDialog
import app.dispatch2.DispatchTask
import app.util.ViewUtils.appendValue
import app.device.mvp.SubDeviceParamView
import app.helpers.AppUtils.appendIntAndString
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.ui.bind
import wheel.OnValueChangedListener
import java.math.BigDecimal
import kotlin.math.floor

class HCS008FRFWarningFragment : BaseMvpFragment<SubDeviceParamPresenter>(), SubDeviceParamView {
    var mid: String = ""
    var deviceAddress = 0
    var subDevice: SubDevice? = null
    var mainDevice: MainDevice? = null

    /**
     * Detection period in whole hours, since every label built from it uses the TIME_HOUR unit.
     * Zero is treated as not set, and saving is refused.
     */
    var warningDuration = 0
    /**
     * Usage threshold as the stored number. It is shown as litres only when the home's volumeUnit
     * is 0 and is converted to gallons for display otherwise. Zero blocks saving.
     */
    @JvmField var warningValue = 0

    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnSave: ImageButton
    lateinit var tvWarningHint: TextView
    private lateinit var rlDuration: RelativeLayout
    private lateinit var tvDuration: TextView
    private lateinit var ivChevron1: ImageView
    lateinit var tvDurationValue: TextView
    private lateinit var rlWPDuration: RelativeLayout
    private lateinit var wpDuration: WheelPicker
    private lateinit var tvDurationUnit: TextView
    private lateinit var rlUsage: RelativeLayout
    private lateinit var tvUsage: TextView
    lateinit var tvUsageValue: TextView  // 注意：XML中id为tvUsageValue
    /**
     * Looked up once, when the fragment is constructed. Each rebuild of tvWarningHint replaces its
     * [detection_cycle] and [water_usage] placeholders with the current label texts, so the hint
     * has to be rebuilt after either label changes.
     */
    @JvmField val warningHintTemplate = TextManager.lookup.getText(StringKey.WATER_WARNING_HINT)

    override fun getLayoutId2(): Int = R.layout.fragment_hcs008frf_warning

    // 监听系统返回键
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Same flow as btnBack in initData. Discard closes the dialog and pops, while Save goes
        // through saveWarningSettings, which pops only when nothing changed or after
        // onParamUpdated.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasUnsavedChanges()) {
                val builder = HintDialog.DialogBuilder(appContext)
                showHintDialog(TextManager.lookup, StringKey.SAVE_HINT, builder)
                val backListener: (HintDialog) -> Unit = { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.setCancelListener(
                    TextManager.lookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                    backListener
                )
                builder.setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_SAVE_TEXT)
                ) { saveWarningSettings(this) }
                builder.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
            return true // 消费事件
        }
        return false
    }

    override fun initData() {
        btnBack.bind {
            if (hasUnsavedChanges()) {
                val builder = HintDialog.DialogBuilder(appContext)
                showHintDialog(TextManager.lookup, StringKey.SAVE_HINT, builder)
                val backListener: (HintDialog) -> Unit = { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.setCancelListener(
                    TextManager.lookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                    backListener
                )
                builder.setConfirmListener(
                    TextManager.lookup.getText(StringKey.BUTTON_SAVE_TEXT)
                ) { saveWarningSettings(this) }
                builder.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
        }

        // Saves without asking. If nothing differs from the stored sub-device, saveWarningSettings
        // just pops back.
        btnSave.bind { saveWarningSettings(this) }

        // Toggles the picker panel and turns the chevron to 90° when open. Only VISIBLE and GONE
        // are handled, so an INVISIBLE panel stays as it is.
        rlDuration.bind {
            if (rlWPDuration.visibility == View.VISIBLE) {
                rlWPDuration.visibility = View.GONE
                ivChevron1.rotation = 0f
            } else if (rlWPDuration.visibility == View.GONE) {
                rlWPDuration.visibility = View.VISIBLE
                ivChevron1.rotation = 90f
            }
        }

        rlUsage.bind {
            // Collapses the duration picker before the volume dialog opens.
            rlWPDuration.visibility = View.GONE
            ivChevron1.rotation = 0f
            val builder = WaterVolumeDialog.DialogBuilder(appContext)
            builder.setHint(1, TextManager.lookup.getText(StringKey.WATER_USAGE_INPUT_HINT))
            // The dialog opens preset to the current warningValue, whether or not it has been
            // saved.
            builder.setValue(warningValue)
            builder.setConfirmListener(
                TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
            ) { _, value ->
                if (value == 0f) {
                    // A zero entry is rejected and warningValue keeps its previous value.
                    ToastUtil.showShortToast(
                        TextManager.lookup.getText(StringKey.ENTER_VALUE_HINT).replace(
                            "[name]",
                            TextManager.lookup.getText(StringKey.DEVICE_WATER_STANDARD)
                        )
                    )
                } else if (Business.getMainDevice(mid) == null) {
                    // The main device has vanished from Business while the dialog was open, so the
                    // whole activity is closed instead of storing the value.
                    val activity = getHomGarActivity(this)
                    activity?.finish()
                } else {
                    // The float entry is truncated, not rounded, so 12.7 becomes 12.
                    warningValue = value.toInt()
                    val home = Business.mHome
                    // A missing home also takes the gallon branch. For example, 100 gives 100 ×
                    // 0.2642 = 26.42, rounded half-up to 26, and is shown with the gallon unit.
                    if (home != null && home.volumeUnit == 0) {
                        tvUsageValue.text =
                            appendValue(StringKey.UNIT_CAPACITY_L, StringBuilder().append(warningValue))
                    } else {
                        // 升换算为加仑
                        val volumeC = BigDecimal((warningValue.toFloat() * 0.2642f).toString())
                            .setScale(0, BigDecimal.ROUND_HALF_UP).toFloat()
                        if (volumeC == floor((volumeC.toDouble())).toFloat()) {
                            tvUsageValue.text = appendValue(StringKey.UNIT_CAPACITY_GAL, StringBuilder().append(
                                volumeC.toInt()))
                        } else {
                            tvUsageValue.text = appendValue(StringKey.UNIT_CAPACITY_GAL, StringBuilder().append(
                                BigDecimal(volumeC.toString()).setScale(0, BigDecimal.ROUND_HALF_UP)))
                        }
                    }
                    // The hint is built from the label texts, so the unit and gallon rounding
                    // shown match the hint.
                    tvWarningHint.text = warningHintTemplate
                        .replace("[detection_cycle]", tvDurationValue.text.toString())
                        .replace("[water_usage]", tvUsageValue.text.toString())
                }
            }
            val dialog = builder.dialog
            dialog.show()
            Thread(DispatchTask(this, 21, dialog)).start()
        }

        wpDuration.setOnValueChangedListener(object : OnValueChangedListener {
            override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
                try {
                    // Reads the picker's current item, not newVal, to set the hour count. If it
                    // does not parse as an integer, the catch below leaves warningDuration and
                    // both labels unchanged.
                    warningDuration = wpDuration.currentItem.toInt()
                    val unit = TextManager.lookup.getText(StringKey.TIME_HOUR)
                    tvDurationValue.text =
                        if (Business.languageBean.needSpace) "$newVal $unit" else "$newVal$unit"
                    tvWarningHint.text = warningHintTemplate
                        .replace("[detection_cycle]", tvDurationValue.text.toString())
                        .replace("[water_usage]", tvUsageValue.text.toString())
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        })
    }

    override fun initView() {
        // The presenter is created here and its view is set again in onResume. saveWarningSettings
        // and the back paths depend on it through fragment.presenter.
        presenter = SubDeviceParamPresenter()
        presenter.view = this
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSave = requireView().findViewById(R.id.btnSave)
        tvWarningHint = requireView().findViewById(R.id.tvWarningHint)
        rlDuration = requireView().findViewById(R.id.rlDuration)
        tvDuration = requireView().findViewById(R.id.tvDuration)
        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        tvDurationValue = requireView().findViewById(R.id.tvDurationValue)
        rlWPDuration = requireView().findViewById(R.id.rlWPDuration)
        wpDuration = requireView().findViewById(R.id.wpDuration)
        tvDurationUnit = requireView().findViewById(R.id.tvDurationUnit)
        rlUsage = requireView().findViewById(R.id.rlUsage)
        tvUsage = requireView().findViewById(R.id.tvUsage)
        tvUsageValue = requireView().findViewById(R.id.tvUsageValue)

        setTextFromResult(TextManager.lookup, StringKey.DEVICE_WATER_WARNING, tvTitle)
        tvDuration.text = TextManager.lookup.getText(StringKey.DEVICE_DETECTION_CYCLE)
        tvUsage.text = TextManager.lookup.getText(StringKey.DEVICE_WATER_STANDARD)
        tvDurationUnit.text = TextManager.lookup.getText(StringKey.TIME_HOUR)
        // The duration picker starts open, matching the 90° chevron that rlDuration expects for
        // the open state.
        rlWPDuration.visibility = View.VISIBLE
        ivChevron1.rotation = 90f
        // Renders the values copied in onCreate. requireView makes this run only once the view
        // exists, which is after onCreate.
        val home = Business.mHome
        if (home != null && home.volumeUnit == 0) {
            tvUsageValue.text = appendValue(StringKey.UNIT_CAPACITY_L, StringBuilder().append(warningValue))
        } else {
            // 升换算为加仑
            val volumeC = BigDecimal((warningValue * 0.2642f).toString())
                .setScale(0, BigDecimal.ROUND_HALF_UP).toFloat()
            if (volumeC == floor(volumeC.toDouble()).toFloat()) {
                tvUsageValue.text = appendValue(StringKey.UNIT_CAPACITY_GAL, StringBuilder().append(
                    volumeC.toInt()))
            } else {
                tvUsageValue.text = appendValue(StringKey.UNIT_CAPACITY_GAL, StringBuilder().append(
                    BigDecimal(volumeC.toString()).setScale(0, BigDecimal.ROUND_HALF_UP))
                )
            }
        }

        val unit = TextManager.lookup.getText(StringKey.TIME_HOUR)
        // Without a space the text is built by appendIntAndString, and with a space by a template.
        // The picker listener later uses templates for both cases.
        tvDurationValue.text =
            if (Business.languageBean.needSpace) "$warningDuration $unit" else appendIntAndString(StringBuilder(), warningDuration, unit)
        tvWarningHint.text = warningHintTemplate
            .replace("[detection_cycle]", tvDurationValue.text.toString())
            .replace("[water_usage]", tvUsageValue.text.toString())
        // Moves the wheel to the stored hour count so the picker and the label start in agreement.
        wpDuration.setValue(warningDuration.toString())
    }

    // 检查是否有未保存的更改
    private fun hasUnsavedChanges(): Boolean {
        // If subDevice is null, both originals are null and can never equal the Int fields, so the
        // method reports changes.
        val originalDuration = subDevice?.flowMeterWarningDuration
        val originalValue = subDevice?.flowMeterWarningValue
        //如果修改了warningDuration的值不等于原始值或者warningValue值不等于原始值,说明有更改
        return  !( warningDuration == originalDuration && warningValue == originalValue)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "MID" argument becomes an empty string, and "addr" defaults to 0.
        mid = requireArguments().getString("MID", "")
        deviceAddress = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(mid)
        val subDevice = Business.getSubDevice(mid, deviceAddress)
        this.subDevice = subDevice
        // If either lookup fails, the activity is finished and the method returns before the
        // values are copied, so warningDuration and warningValue stay 0.
        if (mainDevice == null || subDevice == null) {
            val activity = getHomGarActivity(this)
            activity?.finish()
            return
        }
        Logger.logError(
            tag,
            StringBuilder().append("param:").append(subDevice.param).toString()
        )
        // These copies are the baseline that hasUnsavedChanges compares against.
        warningDuration = subDevice.flowMeterWarningDuration
        warningValue = subDevice.flowMeterWarningValue
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
        // Devices are looked up again on every resume, because they may have been removed while
        // the screen was in the background. If either is gone, the activity is closed.
        if (Business.getMainDevice(mid) == null) {
            val activity = getHomGarActivity(this)
            activity?.finish()
            return
        }
        if (Business.getSubDevice(mid, deviceAddress) == null) {
            val activity = getHomGarActivity(this)
            activity?.finish()
            return
        }
    }

    override fun showName(errorString: String?) {
    }

    override fun onConfig(addDeviceConfigBean: AddDeviceConfigBean) {
    }

    /**
     * Called once the presenter reports the parameters were updated, ending a successful save. The
     * empty callbacks around it are not used by this screen.
     */
    override fun onParamUpdated() {
        popBackStack()
    }

    override fun onDeleteDone() {
    }

    override fun onParamSet() {
    }

    companion object {
        /**
         * Zero marks an unset duration or threshold in saveWarningSettings.
         */
        const val ZERO_VALUE = 0
        // 保存设置
        private fun saveWarningSettings(fragment: HCS008FRFWarningFragment){
            // Either field being zero shows the same prompt, which names the water standard field.
            if ((fragment.warningValue == ZERO_VALUE) || (fragment.warningDuration == ZERO_VALUE)) {
                ToastUtil.showShortToast(
                    TextManager.lookup.getText(StringKey.ENTER_VALUE_HINT).replace(
                        "[name]",
                        TextManager.lookup.getText(StringKey.DEVICE_WATER_STANDARD)
                    )
                )
            } else {
                // 保存设置
                if (fragment.hasUnsavedChanges()) {
                    // A null sub-device reaches here, because hasUnsavedChanges returns true for
                    // it, but nothing is sent and the screen stays open.
                    val subDevice1 = fragment.subDevice
                    if (subDevice1 != null) {
                        // Edits are made on a copy, so the cached subDevice keeps the old values
                        // until the update is confirmed. The original is also passed to the
                        // presenter alongside the new param.
                        val newSubDevice = subDevice1.copy()
                        newSubDevice.setFLowMeterWarningDuration(fragment.warningDuration)
                        newSubDevice.setFlowMeterWarningValue(fragment.warningValue)
                        // A missing home or main device sends an empty hid or iotId instead of
                        // failing here.
                        fragment.presenter.sendSubDeviceParam(
                            Business.mHome?.hid ?: "",
                            fragment.mainDevice?.iotId ?: "",
                            newSubDevice.param,
                            subDevice1
                        )
                    }
                }else{
                    // No edits were made, so the screen closes without sending anything.
                    fragment.popBackStack()
                }
            }
        }
    }
}
