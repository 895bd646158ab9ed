package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.widget.TextView
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import contract.ControllerSettingsView
import extensions.applyText
import i18n.StringKey
import i18n.StringResolver
import presenter.ControllerSettingsPresenter
import util.ActivityUtils

/**
 * Settings screen for one sub-device, found by main device ID and address, with four stations of
 * identically labelled rows.
 */
class ControllerSettingsFragment : BaseMvpFragment<ControllerSettingsPresenter>(),
    ControllerSettingsView {
    var deviceId: String = ""
    var address: Int = -1
    var isFirstResume: Boolean = true
    var originalDevice: SubDevice? = null
    var currentDevice: SubDevice? = null
    var mainDevice: MainDevice? = null
    lateinit var tvTitle: TextView
    lateinit var tvNameTitle: TextView
    lateinit var tvCustomization: TextView
    lateinit var tvInfo: TextView
    lateinit var tvDisplacement: TextView
    lateinit var tvDesc1Title: TextView
    lateinit var tvDesc2Title: TextView
    lateinit var tvDesc3Title: TextView
    lateinit var tvDesc4Title: TextView
    lateinit var tvMistMode1Title: TextView
    lateinit var tvMistMode2Title: TextView
    lateinit var tvMistMode3Title: TextView
    lateinit var tvMistMode4Title: TextView
    lateinit var tvDuration1Title: TextView
    lateinit var tvDuration2Title: TextView
    lateinit var tvDuration3Title: TextView
    lateinit var tvDuration4Title: TextView
    lateinit var tvSoilHygr1Title: TextView
    lateinit var tvSoilHygr2Title: TextView
    lateinit var tvSoilHygr3Title: TextView
    lateinit var tvSoilHygr4Title: TextView
    lateinit var tvStopIrrHum1Title: TextView
    lateinit var tvStopIrrHum2Title: TextView
    lateinit var tvStopIrrHum3Title: TextView
    lateinit var tvStopIrrHum4Title: TextView
    lateinit var tvStartIrrHum1Title: TextView
    lateinit var tvStartIrrHum2Title: TextView
    lateinit var tvStartIrrHum3Title: TextView
    lateinit var tvStartIrrHum4Title: TextView
    lateinit var tvWaterCorrection1Title: TextView
    lateinit var tvWaterCorrection2Title: TextView
    lateinit var tvWaterCorrection3Title: TextView
    lateinit var tvWaterCorrection4Title: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        // Missing "MID" or "addr" fall back to "" and -1 rather than failing. requireArguments()
        // still throws if the fragment has no arguments bundle.
        deviceId = args.getString("MID", "")
        address = args.getInt("addr", -1)
        originalDevice = Business.getSubDevice(deviceId, address)
        // The edits go to currentDevice while originalDevice keeps the values as loaded. If no
        // sub-device matches deviceId and address, both stay null.
        currentDevice = originalDevice?.copy()
        mainDevice = Business.getMainDevice(deviceId)
    }

    override fun onResume() {
        super.onResume()
        // The presenter is pointed back at this view each time the fragment resumes.
        this.presenter.view = this
        // The main device is looked up again on every resume, not just in onCreate, so its removal
        // while paused is caught here.
        mainDevice = Business.getMainDevice(deviceId)
        // If the main device is gone, the host activity is finished and the method returns before
        // any label is touched, so none of the text below runs.
        if (mainDevice == null) {
            ActivityUtils.findActivity(this@ControllerSettingsFragment)?.finish()
            return
        }

        StringResolver.applyText(StringKey.DEVICE_SETTINGS_TITLE, tvTitle)
        tvNameTitle.text = StringResolver.getString(StringKey.DEVICE_NAME)
        tvCustomization.text =
            StringResolver.getString(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvInfo.text = StringResolver.getString(StringKey.DEVICE_INFORMATION)
        tvDisplacement.text = StringResolver.getString(StringKey.DEVICE_DISPLACEMENT)

        // Each label is resolved once and shared by the matching row of all four stations.
        val description = StringResolver.getString(StringKey.DEVICE_DESCRIPTION)
        val mistMode =
            StringResolver.getString(StringKey.CONTROLLER_SETTINGS_STATION_MIST_MODE)
        val duration =
            StringResolver.getString(StringKey.CONTROLLER_SETTINGS_STATION_WORK_DURATION)
        val soilHygrometer =
            StringResolver.getString(StringKey.CONTROLLER_SETTINGS_STATION_SOIL_HYGROMETER)
        val stopIrrigation =
            StringResolver.getString(StringKey.CONTROLLER_SETTINGS_STATION_STOP_IRRIGATION_HUMIDITY)
        val waterCorrection =
            StringResolver.getString(StringKey.CONTROLLER_SETTINGS_STATION_WATER_CORRECTION)
        val startIrrigation =
            StringResolver.getString(StringKey.CONTROLLER_SETTINGS_SOIL_MOISTURE_IRRIGATION)

        tvDesc1Title.text = description
        tvDesc2Title.text = description
        tvDesc3Title.text = description
        tvDesc4Title.text = description

        tvMistMode1Title.text = mistMode
        tvMistMode2Title.text = mistMode
        tvMistMode3Title.text = mistMode
        tvMistMode4Title.text = mistMode

        tvDuration1Title.text = duration
        tvDuration2Title.text = duration
        tvDuration3Title.text = duration
        tvDuration4Title.text = duration

        tvSoilHygr1Title.text = soilHygrometer
        tvSoilHygr2Title.text = soilHygrometer
        tvSoilHygr3Title.text = soilHygrometer
        tvSoilHygr4Title.text = soilHygrometer

        tvStopIrrHum1Title.text = stopIrrigation
        tvStopIrrHum2Title.text = stopIrrigation
        tvStopIrrHum3Title.text = stopIrrigation
        tvStopIrrHum4Title.text = stopIrrigation

        tvStartIrrHum1Title.text = startIrrigation
        tvStartIrrHum2Title.text = startIrrigation
        tvStartIrrHum3Title.text = startIrrigation
        tvStartIrrHum4Title.text = startIrrigation

        tvWaterCorrection1Title.text = waterCorrection
        tvWaterCorrection2Title.text = waterCorrection
        tvWaterCorrection3Title.text = waterCorrection
        tvWaterCorrection4Title.text = waterCorrection

        // The labels are reapplied on every resume, but refreshUi() runs only while isFirstResume
        // is true.
        if (isFirstResume) {
            refreshUi()
        }
    }

}
