/*
 * A screen for a device's backlight: an on/off switch, a night window and a daytime window that
 * share their two boundary times, and a brightness level for each. onCreate loads the devices
 * named by the "MID" argument, keeps their backlight settings as a baseline and makes an editable
 * copy. initView binds the views and applies the edit permission, initData wires listeners that
 * write only into the editable copy, and onResume fills the views from it. Saving compares the two
 * copies' param, rejects equal day and night times, and sends the new param through the presenter;
 * onParamUpdated then leaves the screen.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import app.activity.ReactViewUtils
import app.device.BacklightPresenter
import app.device.mvp.BacklightContract
import app.dialog.MiscUtils
import app.dialog.TimePickerDialog
import text.StringKey
import app.text.StringResources
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.BacklightBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.BackLightSlideView
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.ui.ClickBinder

class HWS388WRFBacklightFragment : BaseMvpFragment<BacklightPresenter>(), BacklightContract {
    var deviceMid: String = ""
    /**
     * Fixed sub-device index passed to Business.getSubDevice on every load.
     */
    val subDeviceIndex = 1
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null

    lateinit var backButton: ImageButton
    lateinit var titleView: TextView
    lateinit var saveButton: ImageButton
    lateinit var backlightTitleView: TextView
    lateinit var backlightCheckBox: CheckBox
    lateinit var nightTitleView: TextView
    lateinit var nightStartTimeView: TextView
    lateinit var nightEndTimeView: TextView
    lateinit var daytimeSlideView: BackLightSlideView
    lateinit var daytimeTitleView: TextView
    lateinit var daytimeStartTimeView: TextView
    lateinit var daytimeEndTimeView: TextView
    lateinit var textView1: TextView
    lateinit var textView2: TextView
    lateinit var nightSlideView: BackLightSlideView

    /**
     * Set in onCreate and read by initView, so it must be set before the views are built; it stays
     * false until then.
     */
    var canEdit: Boolean = false
    var originalBacklight = BacklightBean()
    /**
     * Until onCreate runs this is the same instance as originalBacklight; onCreate then points it
     * at a copy made with copy().
     */
    @JvmField var backlight: BacklightBean = originalBacklight
    /**
     * Evaluated once when the fragment is built: true only when the current home's timeUnit is 1,
     * and false when there is no home.
     */
    val use12HourFormat = Business.mHome?.timeUnit == 1

    /**
     * Changes are judged only through param, so an edit that leaves param equal counts as no
     * change.
     */
    fun hasChanges(): Boolean {
        return originalBacklight.param != backlight.param
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Key code 4 is the Android back key; both branches return true so the system does not
        // also handle the back press.
        if (keyCode == 4) {
            if (hasChanges()) {
                // Discard leaves without saving, while Save goes through saveBacklight, which may
                // show an error and keep the screen open.
                val dialog = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(StringResources.lookup, StringKey.SAVE_HINT, dialog)
                dialog.setCancelListener(
                    StringResources.lookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) {
                    it.dismiss()
                    popBackStack()
                }
                dialog.setConfirmListener(StringResources.lookup.getText(StringKey.BUTTON_SAVE_TEXT)) {
                    saveBacklight()
                }
                dialog.fitHintGravity(false)
                    .show()
            } else {
                popBackStack()
            }
            return true
        }
        return false
    }

    override fun initData() {
        // The on-screen back button follows the same path as the hardware back key in onKeyDown.
        ClickBinder.bind(backButton) {
            if (hasChanges()) {
                val dialog = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(StringResources.lookup, StringKey.SAVE_HINT, dialog)
                dialog.setCancelListener(
                    StringResources.lookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) {
                    it.dismiss()
                    popBackStack()
                }
                dialog.setConfirmListener(StringResources.lookup.getText(StringKey.BUTTON_SAVE_TEXT)) {
                    saveBacklight()
                }
                dialog.fitHintGravity(false)
                    .show()
            } else {
                popBackStack()
            }
        }

        ClickBinder.bind(saveButton) {
            saveBacklight()
        }

        // The switch only changes the editable copy; nothing is sent until saveBacklight.
        backlightCheckBox.setOnCheckedChangeListener { _, isChecked ->
            backlight.isTakeOn = isChecked
        }

        ClickBinder.bind(nightStartTimeView) {
            // Disabled while the picker is open so repeated taps cannot open a second picker; the
            // dismiss listener enables it again.
            nightStartTimeView.isEnabled = false
            TimePickerDialog(
                appContext,
                backlight.nightHour,
                backlight.nightMinute,
                use12HourFormat
            ).apply {
                showWithCallback { hour, minute ->
                    backlight.nightHour = hour
                    backlight.nightMinute = minute
                    val nightStartTime = backlight.getNightStartTime(use12HourFormat)
                    nightStartTimeView.text = nightStartTime
                    // The night start is also the daytime end, so both labels are updated from the
                    // same formatted value.
                    daytimeEndTimeView.text = nightStartTime
                }
                setOnDismissListener { nightStartTimeView.isEnabled = true }
            }
        }

        // The night ends when the daytime starts, so this picker edits the daytime start.
        ClickBinder.bind(nightEndTimeView) {
            nightEndTimeView.isEnabled = false
            TimePickerDialog(
                appContext,
                backlight.dayHour,
                backlight.dayMinute,
                use12HourFormat
            ).apply {
                showWithCallback { hour, minute ->
                    backlight.dayHour = hour
                    backlight.dayMinute = minute
                    // getNightEndTime is formatted after dayHour and dayMinute are written, so the
                    // label shows the picked daytime start.
                    val nightEndTime = backlight.getNightEndTime(use12HourFormat)
                    nightEndTimeView.text = nightEndTime
                    daytimeStartTimeView.text = nightEndTime
                }
                setOnDismissListener { nightEndTimeView.isEnabled = true }
            }
        }

        // Slider values go straight into the levels of the editable copy.
        daytimeSlideView.setOnValueChangeListener { value ->
            backlight.dayLevel = value
        }

        nightSlideView.setOnValueChangeListener { value ->
            backlight.nightLevel = value
        }
    }

    override fun initView() {
        // The presenter is created here and its view is assigned again in onResume.
        presenter = BacklightPresenter()
        presenter.view = this
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        saveButton = requireView().findViewById(R.id.btnSave)
        backlightTitleView = requireView().findViewById(R.id.tvBacklightTitle)
        backlightCheckBox = requireView().findViewById(R.id.cbBacklight)
        nightTitleView = requireView().findViewById(R.id.tvNightTitle)
        nightStartTimeView = requireView().findViewById(R.id.tvNightStartTime)
        nightEndTimeView = requireView().findViewById(R.id.tvNightEndTime)
        daytimeSlideView = requireView().findViewById(R.id.bsvDaytime)
        daytimeTitleView = requireView().findViewById(R.id.tvDaytimeTitle)
        daytimeStartTimeView = requireView().findViewById(R.id.tvDaytimeStartTime)
        daytimeEndTimeView = requireView().findViewById(R.id.tvDaytimeEndTime)
        textView1 = requireView().findViewById(R.id.textView1)
        textView2 = requireView().findViewById(R.id.textView2)
        nightSlideView = requireView().findViewById(R.id.bsvNight)
        setTextFromResult(StringResources.lookup, StringKey.DEVICE_BACKLIGHT_OPTIONS, titleView)
        backlightTitleView.text = StringResources.lookup.getText(StringKey.TITLE_SWITCH)
        nightTitleView.text = StringResources.lookup.getText(StringKey.DEVICE_BACKLIGHT_NIGHT_TIME)
        daytimeTitleView.text = StringResources.lookup.getText(StringKey.DEVICE_BACKLIGHT_DAY_TIME)
        // Time labels are shown in black when editable and in gray when read-only, and the save
        // button is hidden when read-only.
        if (canEdit) {
            saveButton.visibility = View.VISIBLE
            nightStartTimeView.setTextColor(resources.getColor(R.color.code_color_black))
            nightEndTimeView.setTextColor(resources.getColor(R.color.code_color_black))
            daytimeEndTimeView.setTextColor(resources.getColor(R.color.code_color_black))
            daytimeStartTimeView.setTextColor(resources.getColor(R.color.code_color_black))
            textView1.setTextColor(resources.getColor(R.color.code_color_black))
            textView2.setTextColor(resources.getColor(R.color.code_color_black))
        } else {
            saveButton.visibility = View.INVISIBLE
            nightStartTimeView.setTextColor(resources.getColor(R.color.text_color_gray))
            nightEndTimeView.setTextColor(resources.getColor(R.color.text_color_gray))
            daytimeEndTimeView.setTextColor(resources.getColor(R.color.text_color_gray))
            daytimeStartTimeView.setTextColor(resources.getColor(R.color.text_color_gray))
            textView1.setTextColor(resources.getColor(R.color.text_color_gray))
            textView2.setTextColor(resources.getColor(R.color.text_color_gray))
        }

        // The daytime time labels are not toggled here because no picker is bound to them; their
        // values follow the night pickers.
        backlightCheckBox.isEnabled = canEdit
        nightStartTimeView.isEnabled = canEdit
        nightEndTimeView.isEnabled = canEdit
        nightSlideView.setEnable(canEdit)
        daytimeSlideView.setEnable(canEdit)
    }

    /**
     * If the main device cannot be found, the hosting activity is finished. In that case subDevice
     * keeps its previous value, which is null on the first load.
     */
    fun loadDevices() {
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        } else {
            subDevice = Business.getSubDevice(deviceMid, subDeviceIndex)
        }
    }

    fun refreshViews() {
        // Devices are reloaded, but the views read from backlight rather than subDevice, so
        // unsaved edits survive a pause and resume.
        loadDevices()
        backlightCheckBox.isChecked = backlight.isTakeOn
        daytimeSlideView.setValue(backlight.dayLevel)
        nightSlideView.setValue(backlight.nightLevel)
        // One value feeds two labels for each boundary: with the night starting at 22:00 and the
        // day at 07:00, the night row shows 22:00 to 07:00 and the daytime row 07:00 to 22:00.
        val dayEndTime = backlight.getNightStartTime(use12HourFormat)
        val dayStartTime = backlight.getNightEndTime(use12HourFormat)
        nightStartTimeView.text = dayEndTime
        nightEndTimeView.text = dayStartTime
        daytimeStartTimeView.text = dayStartTime
        daytimeEndTimeView.text = dayEndTime
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceMid = requireArguments().getString("MID", "")
        loadDevices()
        // With no sub device or no stored backlight, a default BacklightBean becomes the baseline.
        originalBacklight = subDevice?.weatherSensorBacklight ?: BacklightBean()
        // Edits go to this copy while originalBacklight stays the baseline for hasChanges.
        backlight = originalBacklight.copy()
        // Editing is allowed when the home's owner or rightCode is 1; with no current home it is
        // denied.
        canEdit = if (Business.mHome != null) (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) else false
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
        refreshViews()
    }

    /**
     * No-op contract callbacks; this screen only reacts to onParamUpdated.
     */
    override fun showName(msg: String) {

    }

    override fun updateRecich(msg: Int) {

    }

    override fun finishActivity() {

    }

    /**
     * Layout inflated by the base fragment; the ids looked up in initView come from it.
     */
    override fun getLayoutId2(): Int {
        return R.layout.fragment_automatic_backlight
    }

    override fun refresh() {

    }

    fun saveBacklight() {
        if (hasChanges()) {
            // Equal day and night start times would leave one window with zero length; for
            // example, both at 07:00 shows the error and keeps the screen open.
            if (backlight.dayHour == backlight.nightHour && backlight.dayMinute == backlight.nightMinute) {
                UtilityHelper.dispatchResult(
                    StringResources.lookup,
                    StringKey.BACKLIGHT_TIME_ERR
                )
            } else {
                subDevice?.apply {
                    // A copy of the sub device takes the new backlight param, and its full param
                    // is sent with the home hid, the main device's iotId (an empty string when
                    // either is missing) and the unchanged sub device. When subDevice is null,
                    // nothing is sent and the screen stays.
                    copy().let {
                        it.weatherSensorBacklightParam = backlight.param
                        presenter.updateSubDeviceParam(
                            Business.mHome?.hid ?: "",
                            mainDevice?.iotId ?: "",
                            it.param,
                            this
                        )
                    }
                }
            }
        } else {
            // Saving with no changes just leaves the screen.
            popBackStack()
        }
    }

    override fun onParamsUpdated() {
    }

    /**
     * Runs after the presenter reports that the update finished, and closes the screen.
     */
    override fun onParamUpdated() {
        popBackStack()
    }

}
