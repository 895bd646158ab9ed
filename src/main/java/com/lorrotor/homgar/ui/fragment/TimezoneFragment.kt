/*
 * Lets the user view and change the country and timezone of a home, either the current settings
 * home or one still being created. initViews picks a starting timezone id and looks it up in
 * CountryRepository. It keeps that result as the original and an editable copy, and does the same
 * for its country. The child list screens send their picks back as IsoCodeEffect and
 * TimezoneEffect, which replace only the selected copies. hasUnsavedChanges compares the copies
 * with the originals to decide whether leaving needs a discard prompt. Saving either sends the
 * zone to the server through the presenter or posts it on EventBus for CreateHomeFragment.
 */
package com.lorrotor.homgar.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Country
import com.lorrotor.homgar.bean.Timezone
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.IsoCodeEffect
import com.lorrotor.homgar.msg.TimezoneEffect
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.qmuiteam.qmui.arch.effect.QMUIFragmentEffectHandler
import app.device.mvp.TimezoneView
import events.ImageLoader
import app.dialog.MiscUtils
import app.util.ViewUtils
import text.StringKey
import app.text.TextManager
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import presenter.TimezonePresenter
import repository.CountryRepository
import app.ui.ClickBinder
import java.util.TimeZone

import org.greenrobot.eventbus.EventBus
/**
 * Timezone settings fragment
 */
class TimezoneFragment : BaseMvpFragment<TimezonePresenter>(), TimezoneView {

    lateinit var btnSave: ImageButton
    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var tvNameTitle: TextView
    lateinit var tvTimezoneName: TextView
    lateinit var tvCountryName: TextView
    lateinit var tvTimezone: TextView
    lateinit var rlCountry: RelativeLayout
    lateinit var rlTimeZone: RelativeLayout

    private var homeCountry: Country? = null
    private var selectedCountry: Country? = null
    private var homeTimezone: Timezone? = null
    private var selectedTimezone: Timezone? = null
    private var fromCreateHome: Boolean = false
    /**
     * Only read in initViews when fromCreateHome is true; the same literal is also the fallback
     * when the "timezone" argument is absent.
     */
    private var timezoneArg: String = "America/New_York"  // Timezone passed in when coming from CreateHome

    override fun getLayoutId(): Int {
        return R.layout.fragment_timezone
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was started without a bundle; a missing key
        // reads as false.
        fromCreateHome = requireArguments().getBoolean("from_create_home")
        if (fromCreateHome) {
            timezoneArg = requireArguments().getString("timezone", "America/New_York")
        }
    }

    override fun initViews() {
        presenter = TimezonePresenter()
        presenter.view = this
        btnSave = requireView().findViewById(R.id.btnSave)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvNameTitle = requireView().findViewById(R.id.tvNameTitle)
        tvTimezoneName = requireView().findViewById(R.id.tvTimezoneName)
        tvCountryName = requireView().findViewById(R.id.tvCountryName)
        tvTimezone = requireView().findViewById(R.id.tvTimezone)
        rlCountry = requireView().findViewById(R.id.rlCountry)
        rlTimeZone = requireView().findViewById(R.id.rlTimeZone)

        // Get timezone from home or argument
        val tzId: String?
        if (!fromCreateHome) {
            // Null when there is no settings home or it has no timeZone, which leads to a lookup
            // with "" below.
            tzId = Business.mSettingHome?.timeZone
        } else {
            tzId = timezoneArg
        }

        // If the id is not found, homeTimezone stays null and the block below is skipped, so
        // country and timezone both start null and hasUnsavedChanges returns false until a country
        // is picked.
        homeTimezone = CountryRepository.getTimezone(tzId ?: "")
        homeTimezone?.let { tz ->
            // Set copy of timezone for editing
            selectedTimezone = tz.copy()
            homeCountry = presenter.findCountry(tz.country_code)
            // Set copy of country for editing
            selectedCountry = homeCountry?.copy()
        }

    }

    override fun bindEvents() {
        ClickBinder.bind(btnBack) {
            // With pending edits the user must confirm in the dialog; only its positive button
            // dismisses and leaves the screen.
            if (hasUnsavedChanges()) {
                val builder = HintDialog.DialogBuilder(requireContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.build().show()
            } else {
                popBackStack()
            }
        }

        ClickBinder.bind(btnSave) {
            // An existing home is saved to the server; a home being created only gets the choice
            // handed back locally.
            if (!fromCreateHome) {
                if (hasUnsavedChanges()) {
                    selectedTimezone?.let { tz ->
                        val timeZone = TimeZone.getTimeZone(tz.zone_name)
                        // rawOffset is in milliseconds and ignores daylight saving, so -18,000,000
                        // becomes -300; an unknown zone_name makes getTimeZone return GMT, giving
                        // 0.
                        val tzMin = timeZone.rawOffset / 60000  // To minute
                        val zoneId = tz.zone_id
                        val dstTime = tz.dst_time
                        presenter.view?.showLoading()
                        val json = JSONObject()
                        json.put("HID", Business.mSettingHome?.HID)
                        json.put("tzName", zoneId)
                        json.put("tzMin", tzMin)
                        json.put("dstTime", dstTime)
                        val body = RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"),
                            json.toString()
                        )
                        // The subscription is bound to the view's lifecycle. On success the
                        // presenter gets the response together with the computed tzMin, dstTime
                        // and zoneId, and errors go to onRequestFailed.
                        presenter.client.setHome(body).configuration()
                            .`as`(presenter.view!!.bindLifecycle())
                            .subscribe({ response -> presenter.onHomeTimezoneSet(response, tzMin, dstTime, zoneId) },
                                { error -> presenter.onRequestFailed(error) })
                    }
                } else {
                    // Nothing changed, so there is no request and the screen just closes.
                    popBackStack()
                }
            } else {
                // Nothing is sent to the server here. The selected timezone, possibly null, rides
                // in data1 of a message addressed by CreateHomeFragment's simple name, and then
                // the screen closes.
                val msg = ImageLoader.createMessage("single")
                msg.action = Action.CREATE_HOME_TIMEZONE
                msg.target = CreateHomeFragment::class.simpleName
                msg.data1 = selectedTimezone
                EventBus.getDefault().post(msg)
                popBackStack()
            }
        }

        ClickBinder.bind(rlCountry) {
            val bundle = Bundle()
            bundle.putInt("launcher_type", 3)
            val fragment = CountryListFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }

        ClickBinder.bind(rlTimeZone) {
            // Tapping does nothing until a country is known. The list is filtered by that
            // country's domainAbbreviation, and the current timezone is passed along when there is
            // one.
            selectedCountry?.let { country ->
                val bundle = Bundle()
                bundle.putString("iso_code", country.domainAbbreviation)
                selectedTimezone?.let { tz ->
                    bundle.putParcelable("timezone", tz)
                }
                val fragment = TimezoneSelectFragment()
                fragment.arguments = bundle
                startFragment(fragment)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered at attach time so the handlers exist before the child screens report back;
        // every IsoCodeEffect is accepted.
        registerEffect(this, object : QMUIFragmentEffectHandler<IsoCodeEffect>() {
            override fun shouldHandleEffect(effect: IsoCodeEffect): Boolean {
                return true
            }

            override fun handleEffect(effect: IsoCodeEffect) {
                // Picking the same country again keeps the current timezone. A different country
                // switches to its first listed zone. If that country has no zones, only
                // selectedCountry changes and the labels are not refreshed here.
                if (selectedCountry == null || selectedCountry?.domainAbbreviation != effect.isoCode) {
                    selectedCountry = presenter.findCountry(effect.isoCode)
                    val timezones = CountryRepository.getTimezonesByCountry(selectedCountry?.domainAbbreviation ?: "")
                    if (timezones.isNotEmpty()) {
                        selectedTimezone = timezones[0]
                        // The labels update after the transition animation; onResume also redraws
                        // them from the fields.
                        runAfterAnimation(Runnable {
                            tvCountryName.text = selectedCountry?.areaName
                            tvTimezoneName.text = selectedTimezone?.zone_name
                        })
                    }
                }
            }
        })

        registerEffect(this, object : QMUIFragmentEffectHandler<TimezoneEffect>() {
            override fun shouldHandleEffect(effect: TimezoneEffect): Boolean {
                return true
            }

            override fun handleEffect(effect: TimezoneEffect) {
                // A picked timezone replaces the selection directly and leaves the country
                // unchanged.
                selectedTimezone = effect.timezone
                runAfterAnimation(Runnable { tvTimezoneName.text = selectedTimezone?.zone_name })
            }
        })
    }

    /**
     * Countries are compared by domainAbbreviation, and timezones by zone_id only once both
     * countries are non-null. A null selectedCountry always yields false. Example: same country
     * but a different zone_id returns true.
     */
    fun hasUnsavedChanges(): Boolean {
        // Check if country changed
        if (homeCountry == null && selectedCountry != null) return true
        if (homeCountry != null && selectedCountry != null) {
            if (homeCountry!!.domainAbbreviation != selectedCountry!!.domainAbbreviation) return true

            // Check if timezone changed
            if (homeTimezone == null && selectedTimezone != null) return true
            if (homeTimezone != null && selectedTimezone != null) {
                if (homeTimezone!!.zone_id != selectedTimezone!!.zone_id) return true
            }
        }

        return false
    }

    /**
     * Handles the hardware back key like btnBack and returns true to consume it; other keys return
     * false so they pass on.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasUnsavedChanges()) {
                val builder = HintDialog.DialogBuilder(requireContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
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

    override fun onResume() {
        super.onResume()
        // The presenter's view is set again on each resume.
        presenter.view = this
        ViewUtils.applyText(TextManager.TextLookup, StringKey.HOME_SETTINGS_TIMEZONE, tvTitle)
        tvNameTitle.text = TextManager.TextLookup.getText(StringKey.COUNTRY_TITLE)
        tvTimezone.text = TextManager.TextLookup.getText(StringKey.HOME_SETTINGS_TIMEZONE)

        // Both labels are rebuilt from the fields each time the screen resumes.
        if (selectedCountry != null) {
            tvCountryName.text = selectedCountry!!.areaName
        } else {
            tvCountryName.text = ""
        }

        tvTimezoneName.text = ""
        if (selectedTimezone != null) {
            tvTimezoneName.text = selectedTimezone!!.zone_name
        } else if (selectedCountry != null) {
            val timezones = CountryRepository.getTimezonesByCountry(selectedCountry!!.domainAbbreviation)
            if (timezones.isNotEmpty()) {
                tvTimezoneName.text = timezones[0].zone_name
                selectedTimezone = timezones[0]
            }
        } else {
            // With nothing selected the raw setting id is shown as TimeZone resolves it; an
            // unknown id displays as "GMT".
            Business.mSettingHome?.timeZone?.takeIf { it.isNotEmpty() }?.let { tz ->
                val timeZone = TimeZone.getTimeZone(tz)
                tvTimezoneName.text = timeZone.id
            }
        }
    }

    /**
     * Pops directly, without the unsaved-changes prompt that btnBack and onKeyDown show.
     */
    override fun onBackPressed() {
        popBackStack()
    }
}
