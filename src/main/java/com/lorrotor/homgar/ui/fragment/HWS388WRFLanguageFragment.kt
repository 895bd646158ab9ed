/*
 * Lets the user choose the language code for sub-device slot 1 of the main device named by the
 * "MID" argument, and either save it or go back. onCreate loads both devices and seeds
 * languageIndex from the stored value. initViews fills a seven-entry list and marks the matching
 * entry. Row clicks change languageIndex, and the back key, back button and save button all call
 * isLanguageChanged to compare it with the stored value.
 */
package com.lorrotor.homgar.ui.fragment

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
import app.ui.adapter.LanguageAdapter
import app.device.mvp.SettingsView
import listener.bindClick
import listener.bindItemClick
import helpers.BusinessHelpers
import helpers.DialogHelpers
import text.StringKey
import app.text.TextManager
import app.device.SettingsPresenter
import common.FragmentHelpers

class HWS388WRFLanguageFragment : BaseMvpFragment<SettingsPresenter>(), SettingsView {

    /**
     * Holds the "MID" argument, or "" when it is absent; it is the key for both device lookups.
     */
    private var deviceId = ""
    private val subDeviceIndex = 1
    /**
     * Holds the pending choice as an int; its string form is matched against each Language code.
     */
    private var languageIndex = DEFAULT_INDEX

    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null

    private lateinit var adapter: LanguageAdapter
    private lateinit var lvLanguage: ListView
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnSave: ImageButton
    private val languages = ArrayList<Language>()

    override fun getLayoutId(): Int {
        return R.layout.fragment_hws388wrf_language
    }

    override fun onBack() {
        popBackStack()
    }

    override fun onMessage(message: String) {

    }

    override fun onEmpty() {

    }

    override fun onStatusChanged(status: Int) {

    }

    override fun onRefresh() {

    }

    override fun onLoadingHidden() {

    }

    override fun onDataLoaded() {

    }

    /**
     * The back key is always consumed by returning true, whether the dialog shows or the fragment
     * pops at once; other keys return false so the host handles them.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isLanguageChanged()) {
                val builder = HintDialog.DialogBuilder(getHostContext())
                // Puts the "discard changes" hint text on the dialog
                DialogHelpers.applyHint(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.addButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.build().show()
            } else {
                popBackStack()
            }
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        deviceId = requireArguments().getString("MID", "")

        mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice == null) {
            // With no main device the host activity is finished, subDevice stays null, and
            // languageIndex falls back to DEFAULT_INDEX.
            FragmentHelpers.findActivity(this)?.finish()
        } else {
            subDevice = Business.getSubDevice(deviceId, subDeviceIndex)
        }
        languageIndex = subDevice?.weatherSensorLanguage ?: DEFAULT_INDEX
    }

    override fun onResume() {
        super.onResume()

        // The presenter is bound again on each resume, after initViews first binds it.
        presenter.setView(this)
    }

    override fun initViews() {
        presenter = SettingsPresenter()
        presenter.setView(this)

        lvLanguage = requireView().findViewById(R.id.lvLanguage)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSave = requireView().findViewById(R.id.btnSave)

        tvTitle.text = TextManager.TextLookup.getText(StringKey.LCD_LANGUAGE)

        languages.add(Language("English", "0"))
        languages.add(Language("français", "1"))
        languages.add(Language("Deutsche", "2"))
        languages.add(Language("italiano", "3"))
        languages.add(Language("Español", "4"))
        languages.add(Language("dansk", "5"))
        languages.add(Language("Nederlands", "6"))

        // Marks only the entry whose code string equals languageIndex: a stored 3 selects code
        // "3", and a stored value outside 0–6 selects none.
        languages.forEach {
            it.selected = it.code == languageIndex.toString()
        }
        adapter = LanguageAdapter(getHostContext(), languages)
        lvLanguage.adapter = adapter
    }

    override fun bindListeners() {
        btnBack.bindClick {
            if (isLanguageChanged()) {
                val builder = HintDialog.DialogBuilder(getHostContext())
                DialogHelpers.applyHint(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.addButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.build().show()
            } else {
                popBackStack()
            }
        }

        btnSave.bindClick {
            if (isLanguageChanged()) {
                // When subDevice is null nothing is sent and the fragment stays open; otherwise a
                // copy carrying the new parameter is sent with the token and the main device's
                // iotId.
                subDevice?.run {
                    val newSub = this.copy().apply {
                        weatherSensorLanguageParam = languageIndex
                    }
                    presenter.updateDevice(BusinessHelpers.requireToken(Business), mainDevice!!.iotId, newSub.param, this)
                }
            } else {
                popBackStack()
            }
        }

        // The clicked row's position is the language code
        lvLanguage.bindItemClick { _, _, index, _ ->
            languageIndex = index
            // Codes run 0–6 in list order, so tapping the fifth row sets languageIndex to 4 and
            // selects code "4".
            languages.forEach {
                it.selected = it.code == languageIndex.toString()
            }
            // The adapter gets the list again and is told to redraw so the new check mark shows.
            adapter.setItems(languages)
            adapter.notifyDataSetChanged()
        }
    }

    private fun isLanguageChanged(): Boolean {
        // A missing sub-device compares against DEFAULT_INDEX, so choosing the first row then
        // counts as unchanged and back or save just pops.
        return (subDevice?.weatherSensorLanguage ?: DEFAULT_INDEX) != languageIndex
    }

    companion object {
        /**
         * Used when there is no stored value; it equals the code of the first list entry.
         */
        const val DEFAULT_INDEX = 0
    }

}
