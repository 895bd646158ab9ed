/*
 * Lets the user choose a country and a timezone for a home, either to change the current home's
 * setting or to pick one for a home that is being created. onCreate reads the mode and the default
 * zone from the arguments, initView takes a fixed snapshot of the starting country and timezone,
 * and onResume shows the current selection. The two effect handlers registered in onAttach update
 * the selection when a picker reports back. Saving either sends a setHome request through the
 * presenter or posts the timezone to CreateHomeFragment; hasChanges compares the selection with
 * the snapshot to decide whether to ask before leaving.
 */
package com.lorrotor.homgar.ui.fragment.home

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import app.data.store.LocalDataStore
import app.device.CountryPresenter
import app.device.TaggedCallbackAdapter
import app.device.mvp.CountryView
import app.dialog.MiscUtils
import app.dispatch.TaskRunnable
import app.dispatch2.EventMsgFactory
import app.handler.ResponseSuccessHandler
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.ui.adapter2.UiTaskRunnable
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Country
import com.lorrotor.homgar.bean.Timezone
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.IsoCodeEffect
import com.lorrotor.homgar.msg.TimezoneEffect
import com.lorrotor.homgar.ui.fragment.login.CountryListFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import app.ui.ClickBinder
import java.util.TimeZone

import org.greenrobot.eventbus.EventBus
import com.qmuiteam.qmui.arch.effect.QMUIFragmentEffectHandler
class TimezoneFragment : BaseMvpFragment<CountryPresenter>(), CountryView {

    /**
     * Snapshot of the country when the page opened; it is set only in initView and compared
     * against in hasChanges.
     */
    private var originalCountry: Country? = null
    @JvmField var selectedCountry: Country? = null
    private var originalTimezone: Timezone? = null
    @JvmField var selectedTimezone: Timezone? = null

    /**
     * Taken from the "from_create_home" argument; it switches saveTimezone from a server request
     * to an EventBus hand-off.
     */
    private var fromCreateHome: Boolean = false
    /**
     * Fallback zone, replaced by the "timezone" argument when fromCreateHome is set; it is only
     * read in initView.
     */
    private var defaultZone = "America/New_York"

    private lateinit var btnSave: ImageButton
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var tvNameTitle: TextView
    lateinit var tvTimezoneName: TextView
    lateinit var tvCountryName: TextView
    private lateinit var tvTimezone: TextView
    private lateinit var rlCountry: RelativeLayout
    private lateinit var rlTimeZone: RelativeLayout

    override fun getLayoutId(): Int {
        return R.layout.fragment_timezone
    }

    /**
     * The back button and the hardware back key in onKeyDown use the same save-or-discard prompt
     * whenever hasChanges is true.
     */
    override fun initData() {
        ClickBinder.bindClick(btnBack) {
            if (hasChanges()) {
                val dialog = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(TextManager.Companion, StringKey.SAVE_HINT, dialog)
                dialog.setCancelListener(TextManager.getText(StringKey.BUTTON_DISCARD_TEXT), { d ->
                    d.dismiss()
                    popBackStack()
                })
                dialog.setConfirmListener(TextManager.getText(StringKey.BUTTON_SAVE_TEXT), {
                    saveTimezone()
                })
                dialog.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
        }

        ClickBinder.bindClick(btnSave) {
            saveTimezone()
        }
        // Nothing is read back here; selectedCountry changes later only through the IsoCodeEffect
        // handler registered in onAttach.
        ClickBinder.bindClick(rlCountry) {
            val bundle = Bundle()
            bundle.putInt("launcher_type", 3)
            startFragment(CountryListFragment().apply { arguments = bundle })
        }
        ClickBinder.bindClick(rlTimeZone) {
            // The timezone list is filtered by country, so a tap does nothing until a country is
            // known.
            if (selectedCountry == null) return@bindClick
            val bundle = Bundle()
            // The "iso_code" and "timezone" keys are the ones TimezoneSelectFragment reads in its
            // onCreate.
            bundle.putString("iso_code", selectedCountry?.domainAbbreviation)
            if (selectedTimezone != null) {
                bundle.putParcelable("timezone", selectedTimezone)
            }
            startFragment(TimezoneSelectFragment().apply { arguments = bundle })
        }
    }

    // While a home is being created the choice is handed back to CreateHomeFragment instead of being saved
    private fun saveTimezone() {
        if (!fromCreateHome) {
            if (hasChanges()) {
                // If selectedTimezone is null, nothing is sent and the page stays open.
                selectedTimezone?.let { timezone ->
                    val zone = timezone.zone
                    presenter.view?.showLoading()
                    val jsonObject = JSONObject()
                    // For a change to Chicago the body is {"hid": <current home id>, "zoneName":
                    // "America/Chicago"}.
                    jsonObject.put("hid", Business.mSettingHome?.hid)
                    jsonObject.put("zoneName", zone)
                    val body = jsonObject.toString()
                        .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                    // The request is bound to the view's lifecycle through bindAutoDispose and the
                    // page is not popped here; onSetHomeSuccess pops it once the save succeeds.
                    presenter.client.setHome(body).configuration()
                        .`as`(presenter.view!!.bindAutoDispose())
                        .subscribe(ResponseSuccessHandler(presenter, 4, zone), TaggedCallbackAdapter(presenter, 6))
                }
            } else {
                popBackStack()
            }
        } else {
            // In create mode there is no change check, so the timezone, even null, is always
            // posted. The target name lets receivers pick out events meant for CreateHomeFragment.
            val event = EventMsgFactory.create("single")
            event.action = Action.CREATE_HOME_TIMEZONE
            event.target = CreateHomeFragment::class.simpleName
            event.data1 = selectedTimezone

            EventBus.getDefault().post(event)
            popBackStack()
        }
    }

    // True when the chosen country or timezone differs from the one the page was opened with
    private fun hasChanges(): Boolean {
        // Timezones are compared only when both countries are present and share the same ISO code,
        // and a null selectedCountry always gives false. For example, US with America/New_York
        // changed to US with America/Chicago gives true, while Canada with no timezone gives true
        // from the country alone.
        return when {
            originalCountry == null && selectedCountry != null -> true
            originalCountry != null && selectedCountry != null -> {
                if (originalCountry?.domainAbbreviation != selectedCountry?.domainAbbreviation) {
                    true
                } else {
                    when {
                        originalTimezone == null && selectedTimezone != null -> true
                        originalTimezone != null && selectedTimezone != null -> {
                            originalTimezone?.zone != selectedTimezone?.zone
                        }
                        else -> false
                    }
                }
            }
            else -> false
        }
    }

    /**
     * The handlers are registered at attach time so that they exist before either picker can
     * report a choice.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        registerEffect(this, object : QMUIFragmentEffectHandler<IsoCodeEffect>() {
            override fun handleEffect(effect: IsoCodeEffect) {
                // Reporting the country that is already selected is ignored, so the chosen
                // timezone is kept.
                if (selectedCountry == null || selectedCountry?.domainAbbreviation != effect.isoCode) {
                    selectedCountry = presenter.findCountry(effect.isoCode)
                    // When findCountry returns null, the lookup runs with an empty code.
                    val isoCode = selectedCountry?.domainAbbreviation ?: ""
                    val timezoneList = LocalDataStore.getTimezonesByCountry(isoCode)
                    // When the country has no timezones, the new country is kept but the old
                    // timezone stays and no refresh is scheduled.
                    if (timezoneList.isNotEmpty()) {
                        selectedTimezone = timezoneList[0]
                        runAfterAnimation(TaskRunnable(this@TimezoneFragment, 25))
                    }
                }
            }

            override fun shouldHandleEffect(effect: IsoCodeEffect): Boolean {
                return true
            }
        })
        registerEffect(this, object : QMUIFragmentEffectHandler<TimezoneEffect>() {
            override fun handleEffect(effect: TimezoneEffect) {
                // The timezone is taken as given, without checking that it belongs to
                // selectedCountry.
                selectedTimezone = effect.timezone
                runAfterAnimation(UiTaskRunnable(this@TimezoneFragment, 3))
            }

            override fun shouldHandleEffect(effect: TimezoneEffect): Boolean {
                return true
            }
        })
    }

    /**
     * requireArguments throws if the fragment was started without an arguments bundle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fromCreateHome = requireArguments().getBoolean("from_create_home")
        if (fromCreateHome) {
            defaultZone = requireArguments().getString("timezone", "America/New_York")
        }
    }

    /**
     * The presenter is created here, so presenter must not be touched before initView runs.
     */
    override fun initView() {
        presenter = CountryPresenter()
        presenter.view = this@TimezoneFragment
        btnSave = requireView().findViewById(R.id.btnSave)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvNameTitle = requireView().findViewById(R.id.tvNameTitle)
        tvTimezoneName = requireView().findViewById(R.id.tvTimezoneName)
        tvCountryName = requireView().findViewById(R.id.tvCountryName)
        tvTimezone = requireView().findViewById(R.id.tvTimezone)
        rlCountry = requireView().findViewById(R.id.rlCountry)
        rlTimeZone = requireView().findViewById(R.id.rlTimeZone)

        val zone = if (fromCreateHome) {
            defaultZone
        } else {
            // With no home in Business.mSettingHome, the zone looked up is the empty string.
            Business.mSettingHome?.timeZone ?: ""
        }

        originalTimezone = LocalDataStore.getTimezone(zone)
        originalTimezone?.let {
            // Copies are taken so that the selected values can be replaced while the originals
            // stay a fixed snapshot for hasChanges.
            selectedTimezone = it.copy()
            // The country is resolved from the timezone's own country code; if it is not found,
            // both countries stay null and hasChanges returns false for any later timezone pick.
            originalCountry = presenter.findCountry(it.country)
            selectedCountry = originalCountry?.copy()
        }
    }

    override fun onResume() {
        super.onResume()
        // The view is reattached on every resume, as a picker may have been shown in between.
        presenter.view = this

        setTextFromResult(TextManager.Companion, StringKey.HOME_SETTINGS_TIMEZONE, tvTitle)
        tvNameTitle.text = TextManager.getText(StringKey.COUNTRY_TITLE)
        tvTimezone.text = TextManager.getText(StringKey.HOME_SETTINGS_TIMEZONE)

        if (selectedCountry != null) {
            tvCountryName.text = selectedCountry?.areaName
        } else {
            tvCountryName.text = ""
        }

        // The label is cleared first, so stale text is never left when no branch below sets it.
        tvTimezoneName.text = ""

        if (selectedTimezone != null) {
            tvTimezoneName.text = selectedTimezone?.zone
        } else if (selectedCountry != null) {
            val isoCode = selectedCountry?.domainAbbreviation ?: ""
            val timezoneList = LocalDataStore.getTimezonesByCountry(isoCode)
            if (timezoneList.isNotEmpty()) {
                tvTimezoneName.text = timezoneList[0].zone
                // Defaulting to the country's first zone also changes selectedTimezone, which
                // hasChanges then counts.
                selectedTimezone = timezoneList[0]
            }
        } else {
            val timezoneId = Business.mSettingHome?.timeZone
            if (!timezoneId.isNullOrEmpty()) {
                // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown
                // stored ID shows as "GMT".
                val zone = TimeZone.getTimeZone(Business.mSettingHome?.timeZone ?: "")
                tvTimezoneName.text = zone.id
            }
        }
    }

    override fun onSetHomeSuccess() {
        popBackStack()
    }

    /**
     * The back key is consumed (true) whether or not the prompt is shown; other keys return false
     * and get default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (hasChanges()) {
                    HintDialog.DialogBuilder(appContext).apply {
                        MiscUtils.showHintDialog(
                            TextManager.Companion,
                            StringKey.SAVE_HINT,
                            this
                        )
                        setCancelListener(
                            TextManager.getText(StringKey.BUTTON_DISCARD_TEXT),
                            { dialog ->
                                dialog.dismiss()
                                popBackStack()
                            })
                        setConfirmListener(
                            TextManager.getText(StringKey.BUTTON_SAVE_TEXT),
                            {
                                saveTimezone()
                            })
                        fitHintGravity(false).show()
                    }
                } else {
                    popBackStack()
                }
                true
            }
            else -> {
                false
            }
        }
    }

}
