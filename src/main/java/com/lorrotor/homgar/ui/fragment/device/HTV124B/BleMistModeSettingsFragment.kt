/*
 * Shows and edits two durations for one port of a sub-device: the mist time and the interval
 * between mists, both in seconds. onCreate reads the device ids, port and a data string from the
 * arguments and looks up the port's parameters. initView then splits the stored seconds into
 * minutes and seconds for two pickers and their summary texts. Picker changes only update the
 * texts until saveSettings, which checks the values, copies the sub-device with the new port
 * parameters and sends the changed fields through the presenter. The back button and the back key
 * both compare the pickers with the stored values, and offer a save-or-discard dialog when
 * launcherType is 1.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.ui.ClickBinder
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.timePicker.HGValveDurationPicker
import app.device.mvp.HomeView
import app.dialog.MiscUtils
import consumer.ErrorConsumer
import app.helpers.AppUtils
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.jetbrains.anko.runOnUiThread
import org.json.JSONObject
import app.device.HomePresenter
import app.device.DeviceCallback
import text.StringKey
import app.text.TextManager
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt

/**
 * Acts as the HomeView of its own HomePresenter; the presenter's view is set in initView and set
 * again in onResume.
 */
class BleMistModeSettingsFragment : BaseMvpFragment<HomePresenter>(), HomeView {

    /**
     * Port index passed to getBlePortParam, getBleParamByPort and setPortParam; read from the
     * "port" argument.
     */
    private var port = 1

    private var controllerPortParam: ControllerPortParam? = null

    /**
     * Address of the sub-device under mainDeviceId, read from "addr" and used with it for every
     * Business.getSubDevice lookup.
     */
    private var subAddress = 1

    /**
     * Stored mist time in seconds; it stays 10 when no port parameters are found. It is the
     * baseline the pickers are compared with to detect unsaved changes, and saveSettings does not
     * update it.
     */
    private var mistTimeSeconds = 10

    /**
     * Stored interval in seconds, default 30, used the same way as mistTimeSeconds.
     */
    private var mistIntervalSeconds = 30

    private lateinit var mistDurationPicker: HGValveDurationPicker

    private lateinit var intervalDurationPicker: HGValveDurationPicker

    private lateinit var saveButton: ImageButton

    private lateinit var intervalLayout: RelativeLayout

    private lateinit var mistTimeLayout: RelativeLayout

    private lateinit var mistChevron: ImageView

    private lateinit var intervalChevron: ImageView

    private lateinit var titleView: TextView

    private lateinit var mistTimeValue: TextView

    private lateinit var mistIntervalLabel: TextView

    private lateinit var intervalValue: TextView

    private lateinit var mistTimeLabel: TextView

    private lateinit var backButton: ImageButton

    /**
     * Main device id from the "MID" argument, empty when missing.
     */
    var mainDeviceId = ""

    /**
     * Raw data from the "data" argument that getBlePortParam turns into port parameters.
     */
    var dataString = ""

    /**
     * A value of 1 makes leaving the screen check for unsaved changes; any other value leaves at
     * once.
     */
    private var launcherType = 0

    override fun getLayoutId(): Int {
        return R.layout.fragment_mist_mode_settings
    }

    override fun initView() {
        presenter = HomePresenter()
        requirePresenter().view = this
        // requireView throws if the view does not exist yet, so this must run after the view is
        // created and thus after onCreate has filled controllerPortParam.
        val contentView = requireView()
        mistDurationPicker = contentView.findViewById<View>(R.id.dpMist) as HGValveDurationPicker
        intervalDurationPicker =
            contentView.findViewById<View>(R.id.dpInterval) as HGValveDurationPicker
        saveButton = contentView.findViewById<View>(R.id.btnSave) as ImageButton
        intervalLayout = contentView.findViewById<View>(R.id.rlMistInterval) as RelativeLayout
        mistTimeLayout = contentView.findViewById<View>(R.id.rlMistTime) as RelativeLayout
        mistChevron = contentView.findViewById<View>(R.id.ivChevron1) as ImageView
        intervalChevron = contentView.findViewById<View>(R.id.ivChevron2) as ImageView
        titleView = contentView.findViewById<View>(R.id.tvTitle) as TextView
        mistTimeValue = contentView.findViewById<View>(R.id.tvTime) as TextView
        mistIntervalLabel = contentView.findViewById<View>(R.id.tvMistInterval) as TextView
        intervalValue = contentView.findViewById<View>(R.id.tvInterval) as TextView
        mistTimeLabel = contentView.findViewById<View>(R.id.tvMistTime) as TextView
        backButton = contentView.findViewById<View>(R.id.btnBack) as ImageButton
        // Without port parameters the defaults of 10 and 30 seconds are shown.
        val param = controllerPortParam
        if (param != null) {
            mistTimeSeconds = param.mistTime
            mistIntervalSeconds = param.mistInterval
        }
        // Integer division and remainder split the seconds, e.g. 90 becomes 1 minute and 30
        // seconds, and 10 becomes 0 minutes and 10 seconds.
        val mistTotal = mistTimeSeconds
        val mistMinutes = mistTotal / 60
        val mistSeconds = mistTotal % 60
        mistDurationPicker.setValues(mistMinutes, mistSeconds)
        updateDurationText(mistMinutes, mistSeconds, 1)
        val intervalTotal = mistIntervalSeconds
        val intervalMinutes = intervalTotal / 60
        val intervalSeconds = intervalTotal % 60
        intervalDurationPicker.setValues(intervalMinutes, intervalSeconds)
        updateDurationText(intervalMinutes, intervalSeconds, 2)
        // The mist picker starts expanded with its chevron turned 90 degrees; the interval picker
        // keeps whatever visibility the layout gives it.
        mistDurationPicker.setVisibility(View.VISIBLE)
        mistChevron.setRotation(90.0f)
    }

    override fun initListener() {
        val button = backButton
        ClickBinder.bindClick(button) {
            // When either picker differs from the stored seconds, a dialog asks whether to discard
            // or save; onKeyDown repeats the same check.
            if (launcherType == 1) {
                val value = mistDurationPicker.getValue()
                val value2 = intervalDurationPicker.getValue()
                if (mistTimeSeconds == value && mistIntervalSeconds == value2) {
                    popBackStack()
                } else {
                    val builder = HintDialog.DialogBuilder(appContext)
                    MiscUtils.showHintDialog(
                        TextManager.lookup, StringKey.SAVE_HINT, builder
                    )
                    builder.setCancelListener(
                        TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                        MistModeHintDismissAction(this@BleMistModeSettingsFragment)
                    )
                    builder.setConfirmListener(
                        TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT),
                        MistModeHintConfirmAction(this@BleMistModeSettingsFragment)
                    )
                    builder.fitHintGravity(false).show()
                }
            } else {
                popBackStack()
            }
        }
        val button1 = saveButton
        ClickBinder.bindClick(button1) {
            // Delegates to the companion function, which also closes the screen when nothing
            // changed.
            saveSettings(this@BleMistModeSettingsFragment)
        }
        // The two rows behave like an accordion: opening one picker closes the other, and a
        // chevron at 90 degrees marks the open one. A tap leaves a picker unchanged if it is
        // neither VISIBLE nor GONE.
        val layout = mistTimeLayout
        ClickBinder.bindClick(layout) {
            if (mistDurationPicker.getVisibility() == View.VISIBLE) {
                mistDurationPicker.visibility = View.GONE
                mistChevron.rotation = 0.0f
            } else if (mistDurationPicker.getVisibility() == View.GONE) {
                mistDurationPicker.setVisibility(View.VISIBLE)
                mistChevron.rotation = 90.0f
                intervalDurationPicker.visibility = View.GONE
                intervalChevron.rotation = 0.0f
            }
        }
        val layout2 = intervalLayout
        ClickBinder.bindClick(layout2) {
            if (intervalDurationPicker.getVisibility() == View.VISIBLE) {
                intervalDurationPicker.visibility = View.GONE
                intervalChevron.rotation = 0.0f
            } else if (intervalDurationPicker.getVisibility() == View.GONE) {
                intervalDurationPicker.setVisibility(View.VISIBLE)
                intervalChevron.rotation = 90.0f
                mistDurationPicker.visibility = View.GONE
                mistChevron.rotation = 0.0f
            }
        }
        // Picker changes only refresh the summary text; the stored seconds and controllerPortParam
        // change only on save.
        mistDurationPicker.mListener = object : HGValveDurationPicker.OnDurationChangedListener {
            override fun onDurationChanged(minutes: Int, seconds: Int) {
                updateDurationText(minutes, seconds, 1)
            }
        }
        intervalDurationPicker.mListener = object : HGValveDurationPicker.OnDurationChangedListener {
            override fun onDurationChanged(minutes: Int, seconds: Int) {
                updateDurationText(minutes, seconds, 2)
            }
        }
    }

    // type 1 writes to the mist time text, type 2 to the interval text
    private fun updateDurationText(minutes: Int, seconds: Int, type: Int) {
        // The minutes part is left empty at zero, so 0 minutes 10 seconds shows only the seconds
        // text and 2 minutes 0 seconds only the minutes text.
        val minutesText = if (minutes > 0) {
            AppUtils.appendMappedName(
                TextManager.lookup,
                StringKey.TIME_MINUTE_S,
                UtilityHelper.intToBuilder(minutes)
            )
        } else {
            ""
        }
        val builder = AppUtils.newBuilderWith(minutesText)
        if (seconds > 0) {
            builder.append(
                AppUtils.appendMappedName(
                    TextManager.lookup,
                    StringKey.TIME_SECOND_S,
                    UtilityHelper.intToBuilder(seconds)
                )
            )
        }
        var sb = builder.toString()
        // Both parts are empty only at 0 minutes 0 seconds, which is shown as zero seconds rather
        // than a blank text.
        if (sb.length == 0) {
            sb = AppUtils.appendMappedName(
                TextManager.lookup,
                StringKey.TIME_SECOND_S,
                ViewUtilsKt.charToBuilder('0'))
        }
        // Any type other than 1 or 2 builds the text but writes it nowhere.
        if (type != 1) {
            if (type == 2) {
                intervalValue.setText(sb)
            }
            return
        }
        mistTimeValue.setText(sb)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Every argument is read with requireArguments, which throws when the fragment was created
        // without a bundle; missing string keys fall back to empty strings and missing ints to 0.
        dataString = requireArguments().getString("data", "")
        port = requireArguments().getInt("port")
        launcherType = requireArguments().getInt("launcher_type")
        mainDeviceId = requireArguments().getString("MID", "")
        subAddress = requireArguments().getInt("addr")
        val subDevice = Business.getSubDevice(mainDeviceId, subAddress)
        // controllerPortParam stays null when the sub-device is not found, which leaves the
        // default durations on screen and makes saving do nothing.
        controllerPortParam = if (subDevice != null) {
            ControllerPortParam.getBlePortParam(dataString, subDevice, port)
        } else {
            null
        }
    }

    override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent?): Boolean {
        // 4 is the back key
        if (keyCode != 4) {
            return false
        }
        // Same unsaved-change check as the back button, but the dialog actions are written inline.
        // Discard dismisses the dialog and leaves; save calls saveSettings, which stays on screen
        // if the values are invalid.
        if (launcherType == 1) {
            val value = mistDurationPicker.getValue()
            val value2 = intervalDurationPicker.getValue()
            if (mistTimeSeconds == value && mistIntervalSeconds == value2) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(TextManager.lookup, StringKey.SAVE_HINT, builder)
                builder.setCancelListener(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) {
                    it.dismiss()
                    popBackStack()
                }
                builder.setConfirmListener(
                    TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)
                ) {
                    saveSettings(this)
                }
                builder.fitHintGravity(false).show()
            }
        } else {
            popBackStack()
        }
        // Returning true consumes the back key in every case, while any other key returns false
        // and is left to other handlers.
        return true
    }

    override fun onResume() {
        super.onResume()
        requirePresenter().view = this
        // The texts are set on every resume rather than once in initView, so they are looked up
        // again each time the screen returns.
        this.titleView.apply {
            ViewUtilsKt.setTextFromResult(TextManager.lookup, StringKey.CONTROLLER_MIST, this)
        }
        this.mistTimeLabel.apply {
            setText(TextManager.TextLookup.getText(StringKey.MIST_MODE_MIST))
        }
        this.mistIntervalLabel.apply {
            setText(TextManager.TextLookup.getText(StringKey.MIST_MODE_INTERVAL))
        }
    }

    /**
     * Each call of this callback closes the screen.
     */
    override fun onDeviceUpdated() {
        // R2 goes through runOnUiThread, so it runs on the main thread whichever thread reports
        // the save.
        appContext.runOnUiThread {
            popBackStack()
        }
    }

    companion object {
        @JvmStatic
        fun saveSettings(fragment: BleMistModeSettingsFragment) {
            val value = fragment.mistDurationPicker.getValue()
            val value2 = fragment.intervalDurationPicker.getValue()
            if (fragment.mistTimeSeconds == value && fragment.mistIntervalSeconds == value2) {
                fragment.popBackStack()
            } else if (value < 5 || value2 < 5) {
                UtilityHelper.dispatchResult(
                    TextManager.lookup,
                    StringKey.MIST_MODE_ERR_HINT
                )
            } else {
                val mainDevice = Business.getMainDevice(fragment.mainDeviceId)
                val subDevice = Business.getSubDevice(fragment.mainDeviceId, fragment.subAddress)
                val controllerPortParam = fragment.controllerPortParam
                if (controllerPortParam != null) {
                    // controllerPortParam is changed in place before the request is made, so it
                    // already holds the new values whatever the request's result.
                    controllerPortParam.mistTime = value
                    controllerPortParam.mistInterval = value2
                    if (subDevice != null) {
                        // The edit is made on a copy so it can be compared field by field with the
                        // untouched subDevice below.
                        val copy = subDevice.copy()
                        copy.setPortParam(
                            controllerPortParam.getBleParamByPort(fragment.port),
                            fragment.port
                        )
                        val presenter = fragment.requirePresenter()
                        Business.mHome?.hid
                        mainDevice?.iotId
                        // presenter.view is the fragment itself here, set in initView and
                        // onResume, which the non-null assertion below relies on.
                        presenter.view?.showLoading()
                        // Besides sid and mid, only the fields that changed are sent
                        val jsonObject = JSONObject()
                        jsonObject.put("sid", subDevice.sid)
                        jsonObject.put("mid", copy.mid)
                        // A field that is equal in copy and subDevice is left out of the body,
                        // e.g. an unchanged name is not sent.
                        if (copy.name != subDevice.name) {
                            jsonObject.put("name", copy.name)
                        }
                        if (copy.portDescribe != subDevice.portDescribe) {
                            jsonObject.put("portDescribe", copy.portDescribe)
                        }
                        if (copy.param != subDevice.param) {
                            jsonObject.put("param", copy.param)
                        }
                        val body = jsonObject.toString()
                            .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                        // The response stream goes through the view's bindAutoDispose before
                        // subscribing. DeviceCallback receives both the copy and the original
                        // subDevice, and errors go to ErrorConsumer.
                        presenter.client.setSubDevice(body).configuration()
                            .`as`(presenter.view!!.bindAutoDispose())
                            .subscribe(
                                DeviceCallback(copy, presenter, subDevice, 1),
                                ErrorConsumer(presenter, 8)
                            )
                    } else {
                        // Without the sub-device nothing is sent and the screen closes, even
                        // though controllerPortParam has already been changed.
                        fragment.popBackStack()
                    }
                }
            }
        }
    }
}
