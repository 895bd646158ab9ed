/*
 * Edits the peak-tariff notice switch of the main device whose id arrives in the "MID" argument.
 * onCreate takes a working copy of the device's tariff. The switch is compared with that copy's
 * peakNotice to spot unsaved changes. Saving writes the switch into the copy, puts it on a copied
 * device and sends that device's param through DeviceParamPresenter. The onTariffSaved callback
 * then pops the screen. Both the back key and the back button ask to save or discard when the
 * switch differs from the stored value.
 */
package com.lorrotor.homgar.ui.fragment.device

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.ReactViewUtils
import app.device.DeviceParamPresenter
import app.device.mvp.TariffSettingView
import app.dialog.MiscUtils.showHintDialog
import text.StringKey
import app.text.StringResources
import app.ui.adapter.TariffAdapter
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.TariffBean
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import listener.bindClick

class PeakTariffNoticeFragment : BaseMvpFragment<DeviceParamPresenter>(), TariffSettingView {
    var device: MainDevice? = null
    lateinit var backButton: ImageButton
    lateinit var titleView: TextView
    lateinit var saveButton: ImageButton
    lateinit var switchTitleView: TextView
    lateinit var peakSwitch: CheckBox
    lateinit var tariffList: RecyclerView
    lateinit var tariffAdapter: TariffAdapter
    var mainDeviceId = ""
    /**
     * Working copy of the tariff. Only saveTariff writes its peakNotice, so until then it holds
     * the value loaded in onCreate.
     */
    var tariff: TariffBean = TariffBean()
    /**
     * Returning true consumes the back key whether or not the dialog appears. Other keys return
     * false and are left unhandled.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Discard dismisses the dialog and leaves. Save only leaves once the presenter calls
            // onTariffSaved.
            if (hasUnsavedChanges()) {
                val builder = HintDialog.DialogBuilder(appContext)
                showHintDialog(StringResources, StringKey.SAVE_HINT, builder)
                builder.setCancelListener(StringResources.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                    it.dismiss()
                    popBackStack()
                }
                builder.setConfirmListener(StringResources.getText(StringKey.BUTTON_SAVE_TEXT)) {
                    saveTariff()
                }
                builder.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
            true
        } else {
            false
        }
    }

    override fun getLayoutId2(): Int = R.layout.fragment_peak_tariff_notice
    override fun initData() {
        // Same prompt as the back key in onKeyDown.
        backButton.bindClick {
            if (hasUnsavedChanges()) {
                val builder = HintDialog.DialogBuilder(appContext)
                showHintDialog(StringResources, StringKey.SAVE_HINT, builder)
                builder.setCancelListener(StringResources.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                    it.dismiss()
                    popBackStack()
                }
                builder.setConfirmListener(StringResources.getText(StringKey.BUTTON_SAVE_TEXT)) {
                    saveTariff()
                }
                builder.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
        }

        saveButton.bindClick {
            saveTariff()
        }
    }

    /**
     * With no change it just leaves. Otherwise the tariff goes onto a copy of the device, and that
     * copy's iotId and param are sent. A missing home or device is sent as an empty string.
     */
    fun saveTariff() {
        if (hasUnsavedChanges()) {
            // After this assignment hasUnsavedChanges is false. For example, switch on and stored
            // off: the tariff is set to on, so a second save with no new toggle just pops back.
            tariff.peakNotice = peakSwitch.isChecked
            val newDevice = device?.copy()
            newDevice?.setTariff(tariff)
            presenter.updateDeviceParam(
                Business.mHome?.hid ?: "",
                mainDeviceId,
                newDevice?.iotId ?: "",
                newDevice?.param ?: ""
            )
        } else {
            popBackStack()
        }
    }

    override fun initView() {
        // The presenter is created here, but its view is only attached in onResume.
        presenter = DeviceParamPresenter()
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        saveButton = requireView().findViewById(R.id.btnSave)
        switchTitleView = requireView().findViewById(R.id.tvSwitchTitle)
        peakSwitch = requireView().findViewById(R.id.cbSwitch)
        tariffList = requireView().findViewById(R.id.rvTariff)

        setTextFromResult(StringResources, StringKey.DEVICE_PEAK_TARIFF_NOTICE, titleView)
        switchTitleView.text = StringResources.getText(StringKey.TITLE_SWITCH)

        tariffAdapter = TariffAdapter(appContext, arrayListOf())
        tariffList.layoutManager = LinearLayoutManager(appContext)
        tariffList.adapter = tariffAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument gives "". If no device is found, the hosting activity is finished and
        // tariff falls back to a new TariffBean.
        mainDeviceId = requireArguments().getString("MID", "")
        device = Business.getMainDevice(mainDeviceId)
        if (device == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }
        tariff = device?.tariff?.copy() ?: TariffBean()
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
        // The device is looked up again, but tariff is not re-copied. An unsaved toggle is reset
        // to the working copy's value on each resume.
        device = Business.getMainDevice(mainDeviceId)
        if (device == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }
        // The switch starts from the stored peakNotice value. The items go to
        // the adapter either way; only the list's visibility differs.
        peakSwitch.isChecked = tariff.peakNotice
        if (peakSwitch.isChecked) {
            tariffAdapter.tariffs = tariff.getTariffItems()
            tariffAdapter.notifyDataSetChanged()
            tariffList.visibility = View.VISIBLE
        } else {
            tariffAdapter.tariffs = tariff.getTariffItems()
            tariffAdapter.notifyDataSetChanged()
            tariffList.visibility = View.GONE
        }
    }

    /**
     * Called by the presenter. This is the only path by which a real save closes the screen.
     */
    override fun onTariffSaved() {
        popBackStack()
    }

    /**
     * Only the switch is compared with the stored peakNotice. Tariff items play no part in it.
     */
    fun hasUnsavedChanges(): Boolean =
        (peakSwitch.isChecked != tariff.peakNotice)
}
