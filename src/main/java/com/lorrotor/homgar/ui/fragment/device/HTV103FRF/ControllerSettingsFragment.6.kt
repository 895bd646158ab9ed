package com.lorrotor.homgar.ui.fragment.device.HTV103FRF

import android.os.Bundle
import android.widget.TextView
import app.activity.ReactViewUtils
import app.device.SubDevicePresenter6
import app.device.mvp.ControllerSettingsView
import app.text.StringKey
import app.text.StringResources
import app.ui.adapter.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.base.HomGarBaseActivity
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice

class ControllerSettingsFragment : BaseMvpFragment<SubDevicePresenter6>(), ControllerSettingsView {
    var mainDevice: MainDevice? = null

    var mid: String = ""
    var subDevice: SubDevice? = null
    var subDevice2: SubDevice? = null
    /**
     * -1 is the value kept when no "addr" argument was passed.
     */
    var address: Int = -1

    var autoRefresh: Boolean = true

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

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        // requireArguments throws when the fragment has no arguments bundle; missing keys fall
        // back to an empty MID and address -1.
        mid = requireArguments().getString("MID", "")
        address = requireArguments().getInt("addr", -1)
        subDevice = Business.getSubDevice(mid, address)
        // subDevice2 is null whenever no sub device matched mid and address, so code reading it
        // must handle null.
        subDevice2 = subDevice?.copy()
        mainDevice = Business.getMainDevice(mid)
    }

    override fun onResume() {
        super.onResume()
        // The view is attached again on each resume, so presenter callbacks reach this instance.
        presenter.view = this
        // The main device is fetched again on every resume rather than reusing the one from
        // onCreate, so a device removed while the screen was hidden closes the screen.
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            // With no host activity found, nothing happens and the labels below stay unset for
            // this resume.
            ReactViewUtils.getHomGarActivity(this)?.finish()
        } else {
            setTextFromResult(StringResources.instance, StringKey.SETTINGS_TITLE, tvTitle)
            tvNameTitle.text = StringResources.lookup.getString(StringKey.DEVICE_NAME)
            tvCustomization.text = StringResources.lookup.getString(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
            tvInfo.text = StringResources.lookup.getString(StringKey.DEVICE_INFORMATION)
            tvDisplacement.text = StringResources.lookup.getString(StringKey.DEVICE_DISPLACEMENT)

            // Each title is looked up once and shared by the four station rows.
            val titleDescription = StringResources.lookup.getString(StringKey.DEVICE_DESCRIPTION)
            val titleMist = StringResources.lookup.getString(StringKey.CONTROLLER_MIST)
            val titleDuration = StringResources.lookup.getString(StringKey.CONTROLLER_SETTINGS_STATION_WORK_DURATION)
            val titleSoilHygr = StringResources.lookup.getString(StringKey.CONTROLLER_SETTINGS_STATION_SOIL_HYGROMETER)
            val titleStopIrrHum = StringResources.lookup.getString(StringKey.CONTROLLER_SETTINGS_STATION_STOP_IRRIGATION_HUMIDITY)
            val titleWaterCorrection = StringResources.lookup.getString(StringKey.CONTROLLER_SETTINGS_STATION_WATER_CORRECTION)
            val titleSoilHydIrr = StringResources.lookup.getString(StringKey.CONTROLLER_SETTINGS_SOIL_MOISTURE_IRRIGATION)

            tvDesc1Title.text = titleDescription
            tvDesc2Title.text = titleDescription
            tvDesc3Title.text = titleDescription
            tvDesc4Title.text = titleDescription

            tvMistMode1Title.text = titleMist
            tvMistMode2Title.text = titleMist
            tvMistMode3Title.text = titleMist
            tvMistMode4Title.text = titleMist

            tvDuration1Title.text = titleDuration
            tvDuration2Title.text = titleDuration
            tvDuration3Title.text = titleDuration
            tvDuration4Title.text = titleDuration

            tvSoilHygr1Title.text = titleSoilHygr
            tvSoilHygr2Title.text = titleSoilHygr
            tvSoilHygr3Title.text = titleSoilHygr
            tvSoilHygr4Title.text = titleSoilHygr

            tvStopIrrHum1Title.text = titleStopIrrHum
            tvStopIrrHum2Title.text = titleStopIrrHum
            tvStopIrrHum3Title.text = titleStopIrrHum
            tvStopIrrHum4Title.text = titleStopIrrHum

            // The four StartIrrHum rows take the soil moisture irrigation string, not a start
            // humidity one.
            tvStartIrrHum1Title.text = titleSoilHydIrr
            tvStartIrrHum2Title.text = titleSoilHydIrr
            tvStartIrrHum3Title.text = titleSoilHydIrr
            tvStartIrrHum4Title.text = titleSoilHydIrr

            tvWaterCorrection1Title.text = titleWaterCorrection
            tvWaterCorrection2Title.text = titleWaterCorrection
            tvWaterCorrection3Title.text = titleWaterCorrection
            tvWaterCorrection4Title.text = titleWaterCorrection

            // Port views are redrawn only while autoRefresh is true, but the titles above are set
            // on every resume.
            if (autoRefresh) {
                refreshPortViews()
            }
        }
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_controller_setting
    }

    override fun onRequestRefresh() {
        refresh()
    }

    /**
     * Same exit as a missing main device in onResume.
     */
    override fun onDeviceMissing() {
        ReactViewUtils.getHomGarActivity(this)?.finish()
    }
}
