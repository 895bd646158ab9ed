/*
 * Lets the user pick the LCD language of sub-device 1 of the main device named by the "MID"
 * argument, and sends the choice through BacklightPresenter. onCreate loads both devices and seeds
 * selectedIndex from the sub-device's weatherSensorLanguage. initView builds the language list and
 * marks the chosen entry, and initData wires the back, save and list taps. The back key and back
 * button both offer save or discard when selectedIndex differs from the stored value. A save sends
 * an edited copy's param, and the screen closes when onParamUpdated is called back.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7

import app.activity.ReactViewUtils
import app.ui.adapter.LanguageAdapter
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Language
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.device.BacklightPresenter
import app.dialog.MiscUtils
import app.helpers.AppUtils
import java.util.ArrayList
import app.device.mvp.BacklightContract
import text.StringKey
import app.text.TextManager
import app.ui.onClick
import listener.onItemClick

class HWS388WRFLanguageFragment : BaseMvpFragment<BacklightPresenter>(), BacklightContract {
    companion object {
        /**
         * Used as the language when there is no sub-device or its weatherSensorLanguage is null.
         */
        const val DEFAULT_INDEX = 0
    }

    lateinit var adapter: LanguageAdapter
    lateinit var languageList: ListView
    lateinit var backButton: ImageButton
    lateinit var titleView: TextView
    lateinit var saveButton: ImageButton
    private var mid: String = ""
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    /**
     * The language setting is always read from and written to the sub-device at index 1.
     */
    private val subIndex = 1
    private val languages = ArrayList<Language>()
    /**
     * Holds a list position, which also serves as the language code, because each code equals its
     * entry's position (0 to 14).
     */
    var selectedIndex = 0

    /**
     * Returns true for the back key so the host does not handle it as well; every other key
     * returns false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasUnsavedChanges()) {
                val dialog = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(TextManager.lookup, StringKey.SAVE_HINT, dialog)
                dialog.setCancelListener(
                    TextManager.lookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) {
                    it.dismiss()
                    popBackStack()
                }
                dialog.setConfirmListener(
                    TextManager.lookup.getText(StringKey.BUTTON_SAVE_TEXT)
                ) {
                    saveSettings()
                }
                dialog.fitHintGravity(false).show()
            } else popBackStack()
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            // When the main device is missing, subDevice stays null, so selectedIndex falls back
            // to DEFAULT_INDEX.
            ReactViewUtils.getHomGarActivity(this)?.finish()
        } else {
            subDevice = Business.getSubDevice(mid, subIndex)
        }
        selectedIndex = subDevice?.run { weatherSensorLanguage } ?: DEFAULT_INDEX
    }

    override fun onResume() {
        super.onResume()
        // Points the presenter back at this fragment on each resume, since initView sets view only
        // once.
        presenter.view = this
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hws388wrf_language
    }

    /**
     * Called after the presenter reports a parameter update, which ends the save flow by leaving
     * the screen.
     */
    override fun onParamUpdated() {
        popBackStack()
    }

    fun hasUnsavedChanges(): Boolean {
        // Elvis binds tighter than !=, so this compares (stored value ?: 0) with selectedIndex;
        // for example, stored 3 and selected 5 gives true.
        return run { subDevice?.weatherSensorLanguage } ?: DEFAULT_INDEX != selectedIndex
    }

    fun saveSettings() {
        // With nothing changed, saving just leaves the screen.
        if (hasUnsavedChanges()) {
            // With no sub-device but a non-zero selection, nothing is sent and the screen stays
            // open.
            subDevice?.run {
                val subDevice: SubDevice = copy().apply {
                    setWeatherSensorLanguageParam(selectedIndex)
                }
                // mainDevice!! relies on subDevice being loaded only when the main device exists.
                presenter.updateSubDeviceParam(
                    AppUtils.getHomeId(Business),
                    mainDevice!!.iotId,
                    subDevice.param,
                    this
                )
            }
        } else popBackStack()
    }

    override fun initView() {
        // The presenter is created here, so no presenter call may run before initView.
        presenter = BacklightPresenter().apply { view = this@HWS388WRFLanguageFragment }
        languageList = requireView().findViewById(R.id.lvLanguage)
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        saveButton = requireView().findViewById(R.id.btnSave)
        titleView.text = TextManager.lookup.getText(StringKey.LCD_LANGUAGE)
        // Codes are strings, so each check compares them with selectedIndex.toString().
        val lan0 = Language("English", "0")
        val lan1 = Language("Français", "1")
        val lan2 = Language("Deutsche", "2")
        val lan3 = Language("Italiano", "3")
        val lan4 = Language("Español", "4")
        val lan5 = Language("Dansk", "5")
        val lan6 = Language("Nederlands", "6")
        languages.add(lan0)
        languages.add(lan1)
        languages.add(lan2)
        languages.add(lan3)
        languages.add(lan4)
        languages.add(lan5)
        languages.add(lan6)
        // The extra languages are only offered on devices with new LCD language support
        subDevice?.let {
            if (it.newLCDLangSupport) {
                val lan7 = Language("Português", "7")
                val lan8 = Language("Norge", "8")
                val lan9 = Language("Svenska", "9")
                val lan10 = Language("Polski", "10")
                val lan11 = Language("Suomi", "11")
                val lan12 = Language("Čeština", "12")
                val lan13 = Language("Magyar", "13")
                val lan14 = Language("Русский язык", "14")
                languages.add(lan7)
                languages.add(lan8)
                languages.add(lan9)
                languages.add(lan10)
                languages.add(lan11)
                languages.add(lan12)
                languages.add(lan13)
                languages.add(lan14)
            }
        }
        // Marks the entry whose code matches; for example, selectedIndex 3 selects Italiano, and a
        // stored 9 on a device without the extra languages selects none.
        languages.forEach {
            it.isSelected = it.code == selectedIndex.toString()
        }
        adapter = LanguageAdapter(appContext, languages)
        languageList.adapter = adapter
    }

    override fun initData() {
        // Repeats the onKeyDown back logic for the on-screen button.
        backButton.onClick {
            if (hasUnsavedChanges()) {
                val dialog = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(TextManager.lookup, StringKey.SAVE_HINT, dialog)
                dialog.setCancelListener(
                    TextManager.lookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) {
                    it.dismiss()
                    popBackStack()
                }
                dialog.setConfirmListener(
                    TextManager.lookup.getText(StringKey.BUTTON_SAVE_TEXT)
                ) {
                    saveSettings()
                }
                dialog.fitHintGravity(false).show()
            } else popBackStack()
        }
        saveButton.onClick {
            saveSettings()
        }
        languageList.run {
            onItemClick { _, _, position, _ ->
                selectedIndex = position
                languages.forEach {
                    it.isSelected = it.code == selectedIndex.toString()
                }
                this@HWS388WRFLanguageFragment.adapter.run {
                    // Hands the adapter the same list object with updated isSelected flags, then
                    // redraws it.
                    this.languages = this@HWS388WRFLanguageFragment.languages
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Beyond the two update callbacks, the contract methods below do nothing on this screen.
     */
    override fun showName(msg: String?) {
    }

    override fun updateRecich(code: Int) {
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }

    /**
     * Unlike onParamUpdated, this plural callback does nothing here.
     */
    override fun onParamsUpdated() {
    }

    // The language screen has nothing to show for a deleted device or a device action.
    override fun finishActivity() {
    }

    /**
     * Refresh requests are ignored, since the list is built once in initView.
     */
    override fun refresh() {
    }

}
