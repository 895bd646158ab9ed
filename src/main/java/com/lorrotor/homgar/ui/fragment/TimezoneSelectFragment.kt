/*
 * Lists the timezones of one country and hands back the one tapped. onCreate reads the iso_code
 * and current timezone arguments before initViews fills the list from CountryRepository and gives
 * the adapter the current pick. A tap sends that entry as a TimezoneEffect and closes the screen.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import app.ui.adapter.TimezoneAdapter
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.Timezone
import com.lorrotor.homgar.msg.TimezoneEffect
import app.util.ViewUtils
import text.StringKey
import app.text.TextManager
import repository.CountryRepository
import app.ui.ClickBinder

class TimezoneSelectFragment : BaseFragment() {

    lateinit var tvTitle: TextView
    lateinit var lvTimezone: ListView
    lateinit var btnBack: ImageButton

    /**
     * Stays empty if the argument is missing, in which case the repository is queried with "".
     */
    private var isoCode: String = ""
    private var selectedTimezone: Timezone? = null
    private val timezoneList = ArrayList<Timezone>()

    override fun getLayoutId(): Int {
        return R.layout.fragment_timezone_select
    }

    override fun initViews() {
        tvTitle = requireView().findViewById(R.id.tvTitle)
        lvTimezone = requireView().findViewById(R.id.lvTimezone)
        btnBack = requireView().findViewById(R.id.btnBack)

        ViewUtils.applyText(TextManager.TextLookup, StringKey.HOME_SETTINGS_TIMEZONE, tvTitle)

        val timezones = CountryRepository.getTimezonesByCountry(isoCode)
        // timezoneList backs both the adapter and the click handler, so a row position indexes the
        // same entry.
        timezoneList.addAll(timezones)

        lvTimezone.adapter = TimezoneAdapter(
            requireContext(),
            timezoneList,
            selectedTimezone  // Pass currently selected timezone
        )
    }

    override fun bindEvents() {
        ClickBinder.bind(btnBack) {
            popBackStack()
        }

        ClickBinder.bindItemClick(lvTimezone) { _, _, position, _ ->
            val timezone = timezoneList[position]
            notifyEffect(TimezoneEffect(timezone))
            popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isoCode = requireArguments().getString("iso_code", "")
        // Null when no "timezone" argument was supplied, and the adapter then receives null.
        selectedTimezone = requireArguments().getParcelable("timezone")
    }
}
