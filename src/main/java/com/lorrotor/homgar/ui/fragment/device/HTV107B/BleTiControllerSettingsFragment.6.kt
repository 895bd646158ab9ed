package com.lorrotor.homgar.ui.fragment.device.HTV107B

import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.widget.TextView
import androidx.activity.m_2
import async.runOnUiThread
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import contract.BleTiControllerView
import language.HintTextProvider
import language.StringKey
import mvp.BleTiControllerPresenter
import util.DialogTextHelper
import util.ViewUtils

class BleTiControllerSettingsFragment :
    BaseMvpFragment<BleTiControllerPresenter>(),
    BleTiControllerView {

    // region Members
    private lateinit var tvTitle: TextView
    private lateinit var tvNameTitle: TextView
    private lateinit var tvCustomization: TextView
    private lateinit var tvInfo: TextView
    private lateinit var tvDisplacement: TextView
    private lateinit var tvSelectRfPowerTitle: TextView

    private lateinit var tvDesc1Title: TextView
    private lateinit var tvDesc2Title: TextView
    private lateinit var tvDesc3Title: TextView
    private lateinit var tvDesc4Title: TextView

    private lateinit var tvMistMode1Title: TextView
    private lateinit var tvMistMode2Title: TextView
    private lateinit var tvMistMode3Title: TextView
    private lateinit var tvMistMode4Title: TextView

    private lateinit var tvDuration1Title: TextView
    private lateinit var tvDuration2Title: TextView
    private lateinit var tvDuration3Title: TextView
    private lateinit var tvDuration4Title: TextView

    private lateinit var tvSoilHygr1Title: TextView
    private lateinit var tvSoilHygr2Title: TextView
    private lateinit var tvSoilHygr3Title: TextView
    private lateinit var tvSoilHygr4Title: TextView

    private lateinit var tvStopIrrHum1Title: TextView
    private lateinit var tvStopIrrHum2Title: TextView
    private lateinit var tvStopIrrHum3Title: TextView
    private lateinit var tvStopIrrHum4Title: TextView

    private lateinit var tvStartIrrHum1Title: TextView
    private lateinit var tvStartIrrHum2Title: TextView
    private lateinit var tvStartIrrHum3Title: TextView
    private lateinit var tvStartIrrHum4Title: TextView

    private lateinit var tvWaterCorrection1Title: TextView
    private lateinit var tvWaterCorrection2Title: TextView
    private lateinit var tvWaterCorrection3Title: TextView
    private lateinit var tvWaterCorrection4Title: TextView

    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    // Working copy of the sub device, compared with the original to detect unsaved edits
    private var controllerDevice: SubDevice? = null
    private var deviceMid: String = ""
    private var subDeviceAddr: Int = -1
    private var countdownThread: DelayedCallbackThread? = null
    private var firstLoad = true
    // endregion

    // region Init
    override fun getLayoutId(): Int {
        return R.layout.fragment_controller_setting
    }

    // endregion

    // region Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments fall back to an empty MID and address -1, and the lookup below may
        // then return null.
        deviceMid = requireArguments().getString("MID", "")
        subDeviceAddr = requireArguments().getInt("addr", -1)
        subDevice = Business.getSubDevice(deviceMid, subDeviceAddr)
        // The copy is the editable working state; subDevice stays the baseline for change
        // detection. If the lookup failed, both stay null.
        controllerDevice = subDevice?.copy()
        mainDevice = Business.getMainDevice(deviceMid)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending countdown so its callback cannot fire after the fragment is destroyed.
        countdownThread?.interrupt()
        countdownThread = null
    }

    override fun onResume() {
        super.onResume()
        // Re-attached on each resume so presenter callbacks reach this instance.
        presenter.view = this
        // Re-read on every resume because the main device may have been removed while paused.
        // Finishing and returning early keeps the label setup below from running for a missing
        // device.
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            m_2.a0(this)?.finish()
            return
        }

        ViewUtils.setHintText(HintTextProvider, StringKey.DEVICE_SETTINGS_TITLE, tvTitle)

        tvNameTitle.text = HintTextProvider.getString(StringKey.DEVICE_NAME)
        tvCustomization.text = HintTextProvider.getString(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvInfo.text = HintTextProvider.getString(StringKey.DEVICE_INFORMATION)
        tvDisplacement.text = HintTextProvider.getString(StringKey.DEVICE_DISPLACEMENT)
        tvSelectRfPowerTitle.text = HintTextProvider.getString(StringKey.TRANSMISSION_POWER_TITLE)


        val strDesc = HintTextProvider.getString(StringKey.DEVICE_DESCRIPTION)
        val strMist = HintTextProvider.getString(StringKey.CONTROLLER_SETTINGS_STATION_MIST_MODE)
        val strDuration = HintTextProvider.getString(StringKey.CONTROLLER_SETTINGS_STATION_WORK_DURATION)
        val strSoil = HintTextProvider.getString(StringKey.CONTROLLER_SETTINGS_STATION_SOIL_HYGROMETER)
        val strStopIrrHum = HintTextProvider.getString(StringKey.CONTROLLER_SETTINGS_STATION_STOP_IRRIGATION_HUMIDITY)
        val strWaterCorrection = HintTextProvider.getString(StringKey.CONTROLLER_SETTINGS_STATION_WATER_CORRECTION)
        val strStartIrrHum = HintTextProvider.getString(StringKey.CONTROLLER_SETTINGS_SOIL_MOISTURE_IRRIGATION)

        // Each of the four stations shows the same label text.
        tvDesc1Title.text = strDesc
        tvDesc2Title.text = strDesc
        tvDesc3Title.text = strDesc
        tvDesc4Title.text = strDesc

        tvMistMode1Title.text = strMist
        tvMistMode2Title.text = strMist
        tvMistMode3Title.text = strMist
        tvMistMode4Title.text = strMist

        tvDuration1Title.text = strDuration
        tvDuration2Title.text = strDuration
        tvDuration3Title.text = strDuration
        tvDuration4Title.text = strDuration

        tvSoilHygr1Title.text = strSoil
        tvSoilHygr2Title.text = strSoil
        tvSoilHygr3Title.text = strSoil
        tvSoilHygr4Title.text = strSoil

        tvStopIrrHum1Title.text = strStopIrrHum
        tvStopIrrHum2Title.text = strStopIrrHum
        tvStopIrrHum3Title.text = strStopIrrHum
        tvStopIrrHum4Title.text = strStopIrrHum

        tvStartIrrHum1Title.text = strStartIrrHum
        tvStartIrrHum2Title.text = strStartIrrHum
        tvStartIrrHum3Title.text = strStartIrrHum
        tvStartIrrHum4Title.text = strStartIrrHum

        tvWaterCorrection1Title.text = strWaterCorrection
        tvWaterCorrection2Title.text = strWaterCorrection
        tvWaterCorrection3Title.text = strWaterCorrection
        tvWaterCorrection4Title.text = strWaterCorrection


        // refreshViews runs only while firstLoad is set; the labels above are reapplied on every
        // resume.
        if (firstLoad) {
            refreshViews()
        }


    }

    override fun p2(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only name, portDescribe and param count as edits. Changes to any other field leave
            // without a save prompt. When both devices are null they compare equal, so back exits
            // directly.
            if (controllerDevice?.name == subDevice?.name && controllerDevice?.portDescribe == subDevice?.portDescribe && controllerDevice?.param == subDevice?.param) {
                s2()
                return true
            }
            // Unsaved edits exist, so back is consumed and the user chooses between discard and
            // save.
            val builder = HintDialog.DialogBuilder(getHostContext())
            DialogTextHelper.setHintContent(
                HintTextProvider,
                StringKey.SAVE_HINT,
                builder
            )

            builder.setNegativeButton(
                HintTextProvider.getString(StringKey.BUTTON_DISCARD_TEXT),
            ) { hintDialog ->
                hintDialog.dismiss()
                s2()
            }
            builder.setPositiveButton(HintTextProvider.getString(StringKey.BUTTON_SAVE_TEXT)) {

                syncSettingsWithDevice(this@BleTiControllerSettingsFragment)
            }
            builder.create().show()
            return true
        }
        // Other keys are not consumed, so default handling still applies.
        return false
    }
    // endregion

    // region Callback
    override fun onBleStateChanged() {
        // The BLE state callback may arrive off the main thread, so s2 is posted to the UI thread.
        getHostContext().runOnUiThread {
            s2()
        }
    }


    // Waits two seconds, then runs the callback unless interrupted first
    class DelayedCallbackThread(private val callback: () -> Unit) : Thread() {
        /**
         * Two one-second ticks, so the callback fires about 2000 ms after start.
         */
        private var remainingSeconds = 2
        private var cancelled = false

        /**
         * SystemClock.sleep ignores interrupts, so this flag is what actually stops the countdown.
         * After cancelling, run() may still block for up to one second before it returns.
         */
        override fun interrupt() {
            super.interrupt()
            cancelled = true
        }

        override fun run() {
            while (remainingSeconds > 0) {
                if (cancelled) return
                SystemClock.sleep(1000)
                remainingSeconds--
            }
            // Checked again after the loop, because cancel may land during the final sleep.
            // Without this check, a late cancel would still invoke the callback.
            if (!cancelled) {
                callback.invoke()
            }
        }
    }
    // endregion
}
