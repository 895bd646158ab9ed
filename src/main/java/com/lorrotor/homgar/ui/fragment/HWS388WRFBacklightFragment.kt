/*
 * Edits one sub-device's backlight settings: an on/off switch, daytime and night brightness
 * levels, and the night start and end times, which are sent through a settings presenter when
 * saved. onCreate finds the devices by the "MID" argument, keeps the stored settings in
 * originalBacklight and gives the controls a copy, backlight, to edit. The listeners set in
 * bindListeners write into that copy, and refreshUi redraws every control from it. isModified
 * compares the two objects' param values, which decides whether Save sends an update and whether
 * leaving asks before discarding changes. Unless the current home reports owner or rightCode equal
 * to 1, Save is hidden and the editing controls are disabled.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.BacklightBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.BackLightSlideView
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import common.ActivityUtils
import com.lorrotor.homgar.utils.ToastUtils
import app.device.mvp.SettingsView
import dialog.TimeSelectDialog
import app.dialog.MiscUtils
import app.ui.adapter.ViewUtilsKt
import text.StringKey
import app.text.TextManager
import app.ui.ClickBinder
import app.device.SettingsPresenter
import app.util.ColorUtils

class HWS388WRFBacklightFragment : BaseMvpFragment<SettingsPresenter>(),
    SettingsView {
    /**
     * Read once when the fragment is constructed: a home timeUnit of 1 selects 12-hour display for
     * the time dialogs and labels, and a missing home gives false.
     */
    val isTwelveHour = Business.mHome?.timeUnit == 1
    /**
     * The back key is always consumed (returns true), either by asking to discard or by popping
     * the back stack; every other key returns false and passes on.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isModified()) {
                val builder = HintDialog.DialogBuilder(getHostContext()).apply {
                    MiscUtils.showHintDialog(
                        TextManager.TextLookup,
                        StringKey.DISCARD_HINT, this
                    )
                    // Choosing discard dismisses the hint dialog and then leaves the screen,
                    // dropping the edited copy.
                    setButton(
                        TextManager.TextLookup.getText(
                            StringKey.BUTTON_DISCARD_TEXT
                        )
                    ) { dialog -> dialog.dismiss()
                        popBackStack()}
                }

                builder.create().show()
            } else {
                popBackStack()

            }

            true
        } else {
            false
        }
    }

    override fun bindListeners() {
        // Same discard check as the hardware back key, so both exits protect unsaved edits.
        ClickBinder.setOnClick(btnBack) {
            if (isModified()) {
                val builder = HintDialog.DialogBuilder(getHostContext()).apply {
                    MiscUtils.showHintDialog(
                        TextManager.TextLookup,
                        StringKey.DISCARD_HINT, this
                    )
                    setButton(
                        TextManager.TextLookup.getText(
                            StringKey.BUTTON_DISCARD_TEXT
                        )
                    ) {
                        popBackStack()
                    }
                }

                builder.create().show()
            } else {
                popBackStack()
            }

        }
        // With no changes, Save simply leaves. With changes, equal day and night times (for
        // example both 22:00) are rejected with a toast. Otherwise a copy of the sub-device gets
        // the new backlight param, and its param is sent with the home HID and main device iotId,
        // falling back to empty strings. The unedited device is passed as the last argument. A
        // null subDevice sends nothing.
        ClickBinder.setOnClick(btnSave) {
            if (isModified()) {
                if(backlight.dayHour == backlight.nightHour && backlight.dayMinute == backlight.nightMinute){
                    val message = TextManager.TextLookup.getText(StringKey.BACKLIGHT_TIME_ERR)
                    // The toast only appears while at least one activity is counted and the
                    // message is not empty; the previous shared toast is cancelled so repeated
                    // taps do not queue them.
                    if (HomgarApp.getInstance().activityCount > 0 && message.isNotEmpty()) {
                        ToastUtils.toast?.cancel()
                        ToastUtils.toast = Toast.makeText(HomgarApp.getContext(), message, Toast.LENGTH_SHORT)
                        ToastUtils.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastUtils.toast?.show()
                    }
                }else{
                    subDevice?.let {
                        val newSubDevice = it.copy()
                        newSubDevice.weatherSensorBacklightParam = backlight.param
                        getPresenter()
                            .updateDeviceParam(
                                Business.mHome?.HID
                                    ?: "",
                                mainDevice?.iotId
                                    ?: "",
                                newSubDevice.param,
                                it
                            )
                    }
                }


            } else {
                popBackStack()
            }

        }
        // The switch only updates the edited copy; no redraw is needed because the checkbox
        // already shows the new state.
        cbBacklight.setOnCheckedChangeListener { _, isChecked ->
            backlight.isTakeOn = isChecked
        }

        ClickBinder.setOnClick(tvNightStartTime) {
            // Disabled until the dialog is dismissed so quick repeated taps cannot open a second
            // dialog.
            it.isEnabled = false
            val hour = backlight.nightHour
            val minute = backlight.nightMinute
            TimeSelectDialog(getHostContext(), hour, minute, isTwelveHour).apply {
                setOnTimeSelectedListener { timePicker: TimePicker?, hourOfDay: Int, minute: Int ->
                    val newValue = (hourOfDay.mod(24) * 60 + minute.mod(60))
                    backlight.nightValue = newValue
                    refreshUi()
                }
                setOnDismissListener { tvNightStartTime.setEnabled(true) }
                show()
            }
        }

        // The night period ends when the daytime period starts
        ClickBinder.setOnClick(tvNightEndTime) {
            tvNightEndTime.setEnabled(false)
            // The dialog opens at the current daytime start, and the chosen time is written to
            // dayValue.
            val hour = backlight.dayHour
            val minute = backlight.dayMinute
            TimeSelectDialog(
                getHostContext(), hour, minute, isTwelveHour
            ).apply {
                setOnTimeSelectedListener { timePicker: TimePicker?, hourOfDay: Int, minute: Int ->
                    val newValue = (hourOfDay.mod(24) * 60 + minute.mod(60))
                    backlight.dayValue = newValue
                    refreshUi()
                }
                setOnDismissListener { tvNightEndTime.setEnabled(true) }
                show()
            }
        }

        // Slider moves write the level straight into the edited copy; only Save sends it.
        bsvDaytime.setOnValueChangeListener { backlight.dayLevel = it }
        bsvNight.setOnValueChangeListener { backlight.nightLevel = it }
    }

    /**
     * mid must be set before loadDevices runs. Missing stored settings fall back to a default
     * BacklightBean, and backlight is a separate copy so that isModified can compare it with the
     * original.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        loadDevices()
        originalBacklight = subDevice?.weatherSensorBacklight ?: BacklightBean()
        backlight = originalBacklight.copy()
        // Only an owner flag or rightCode of 1 allows editing; initViews reads this to grey out
        // and disable the controls.
        canEdit = Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1
    }

    /**
     * False until onCreate sets it from the current home.
     */
    var canEdit: Boolean = false


    override fun onResume() {
        super.onResume()
        // The presenter's view is set again on each resume so its callbacks reach this fragment.
        getPresenter()
            .view = this
        refreshUi()
    }

    override fun showMessage(message: String) {

    }

    override fun onSaveSuccess() {
    }

    override fun onSaveFailed() {
    }

    override fun initViews() {
        // The presenter is created here, before any listener can call getPresenter.
        mPresenter = SettingsPresenter()
        getPresenter()
            .view = this
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSave = requireView().findViewById(R.id.btnSave)
        tvBacklightTitle = requireView().findViewById(R.id.tvBacklightTitle)
        cbBacklight = requireView().findViewById(R.id.cbBacklight)
        tvNightTitle = requireView().findViewById(R.id.tvNightTitle)
        tvNightStartTime = requireView().findViewById(R.id.tvNightStartTime)
        tvNightEndTime = requireView().findViewById(R.id.tvNightEndTime)
        bsvDaytime = requireView().findViewById(R.id.bsvDaytime)
        tvDaytimeTitle = requireView().findViewById(R.id.tvDaytimeTitle)
        tvDaytimeStartTime = requireView().findViewById(R.id.tvDaytimeStartTime)
        tvDaytimeEndTime = requireView().findViewById(R.id.tvDaytimeEndTime)
        textView1 = requireView().findViewById(R.id.textView1)
        textView2 = requireView().findViewById(R.id.textView2)
        bsvNight = requireView().findViewById(R.id.bsvNight)
        ViewUtilsKt.setTextFromResult(
            TextManager.TextLookup,
            StringKey.DEVICE_BACKLIGHT_OPTIONS, tvTitle
        )
        tvBacklightTitle.setText(TextManager.TextLookup.getText(StringKey.TITLE_SWITCH))
        tvNightTitle.setText(TextManager.TextLookup.getText(StringKey.DEVICE_BACKLIGHT_NIGHT_TIME))
        tvDaytimeTitle.setText(TextManager.TextLookup.getText(StringKey.DEVICE_BACKLIGHT_DAY_TIME))
        // Read-only users see grey time labels and no Save button, and editors see black ones.
        if(!canEdit){
            btnSave.visibility = View.INVISIBLE
            tvNightStartTime.setTextColor(resources.getColor(R.color.text_color_gray))
            tvNightEndTime.setTextColor(resources.getColor(R.color.text_color_gray))
            tvDaytimeEndTime.setTextColor(resources.getColor(R.color.text_color_gray))
            tvDaytimeStartTime.setTextColor(resources.getColor(R.color.text_color_gray))
            textView1.setTextColor(resources.getColor(R.color.text_color_gray))
            textView2.setTextColor(resources.getColor(R.color.text_color_gray))
        }else{
            btnSave.visibility = View.VISIBLE
            tvNightStartTime.setTextColor(resources.getColor(R.color.code_color_black))
            tvNightEndTime.setTextColor(resources.getColor(R.color.code_color_black))
            tvDaytimeEndTime.setTextColor(resources.getColor(R.color.code_color_black))
            tvDaytimeStartTime.setTextColor(resources.getColor(R.color.code_color_black))
            textView1.setTextColor(resources.getColor(R.color.code_color_black))
            textView2.setTextColor(resources.getColor(R.color.code_color_black))
        }
        // Covers all four checked/enabled combinations so the checkbox shows distinct images when
        // disabled for read-only users; the checked images are tinted through ColorUtils.
        val backlightCheckStateList = StateListDrawable().apply {
            addState(
                arrayOf(
                    -android.R.attr.state_checked,
                    android.R.attr.state_enabled
                ).toIntArray(),
                getHostContext().getDrawable(
                    R.mipmap.img_plan_check_off
                )
            )
            addState(
                arrayOf(
                    android.R.attr.state_checked,
                    android.R.attr.state_enabled
                ).toIntArray(),
                ColorUtils.getTintedDrawable(
                    getHostContext(),
                    R.mipmap.img_plan_check_on
                )
            )
            addState(
                arrayOf(
                    -android.R.attr.state_checked,
                    -android.R.attr.state_enabled
                ).toIntArray(),
                getHostContext().getDrawable(
                    R.mipmap.img_plan_check_off_disable
                )
            )
            addState(
                arrayOf(
                    android.R.attr.state_checked,
                    -android.R.attr.state_enabled
                ).toIntArray(),
                ColorUtils.getTintedDrawable(
                    getHostContext(),
                    R.mipmap.img_plan_check_on_disable
                )
            )
        }
       cbBacklight.background = backlightCheckStateList

        // The start and end time labels are the only clickable time views, so disabling them
        // blocks every time change.
        cbBacklight.isEnabled = canEdit
        tvNightStartTime.isEnabled = canEdit
        tvNightEndTime.isEnabled = canEdit
        bsvNight.setEnable(canEdit)
        bsvDaytime.setEnable(canEdit)
    }

    /**
     * Looks up the main device and sub-device index 1 by mid. If no main device is found, the host
     * activity is finished and subDevice keeps its previous value.
     */
    fun loadDevices() {
        mainDevice =
            Business.getMainDevice(mid)
        if (mainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, subDeviceIndex)
    }

    fun refreshUi() {
        // Devices are reloaded on every refresh, so a finished activity can also result from a
        // later redraw.
        loadDevices()

        // Every control is set from the edited copy, not from the stored device settings.
        cbBacklight.isChecked = backlight.isTakeOn
        bsvDaytime.setValue(backlight.dayLevel)
        bsvNight.setValue(backlight.nightLevel)

        // Label text is formatted by BacklightBean in 12- or 24-hour form according to
        // isTwelveHour.
        val nightStart = backlight.getNightStartTime(isTwelveHour)
        val nightEnd = backlight.getNightEndTime(isTwelveHour)

        // Daytime runs from the end of the night to its start
        tvNightStartTime.text = nightStart
        tvNightEndTime.text = nightEnd
        tvDaytimeStartTime.text = nightEnd
        tvDaytimeEndTime.text = nightStart
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // The cache is emptied whenever the view is torn down.
        clearCache()
    }

    override fun onStatusChanged(deviceStatus: Int) {}

    override fun onLoadingHidden() {
    }

    override fun onLoadingShown() {
    }

    override fun clearCache() {
        cache.clear()
    }


    override fun getLayoutId(): Int {
        return R.layout.fragment_automatic_backlight

    }

    override fun closeView() {
        // Lets the presenter close the screen, for example after a save.
        popBackStack()
    }


    /**
     * Only the param values are compared, so any edit that leaves param unchanged counts as
     * unmodified and leaves without a prompt.
     */
    fun isModified(): Boolean {
        return originalBacklight.param != backlight.param
    }

    companion object {
        const val DEFAULT_INT = 0
    }

    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var btnSave: ImageButton
    lateinit var tvBacklightTitle: TextView

    lateinit var cbBacklight: CheckBox
    lateinit var tvNightTitle: TextView
    lateinit var tvNightStartTime: TextView
    lateinit var tvNightEndTime: TextView

    lateinit var bsvDaytime: BackLightSlideView
    lateinit var tvDaytimeTitle: TextView
    lateinit var tvDaytimeStartTime: TextView
    lateinit var tvDaytimeEndTime: TextView
    lateinit var textView1: TextView
    lateinit var textView2: TextView
    lateinit var bsvNight: BackLightSlideView

    /**
     * Insertion-ordered map that only clearCache touches here.
     */
    var cache: MutableMap<Any, Any?> = LinkedHashMap()
    var mainDevice: MainDevice? = null

    var originalBacklight: BacklightBean = BacklightBean()
    /**
     * Points at the same object as originalBacklight until onCreate replaces both.
     */
    var backlight: BacklightBean = originalBacklight

    var mid: String = ""
    var subDevice: SubDevice? = null

    /**
     * The backlight always belongs to the sub-device at index 1 of the main device.
     */
    val subDeviceIndex = 1

}
