/*
 * Lists the timezones of one country and reports the one the user taps. onCreate reads the
 * "iso_code" and "timezone" arguments, initView loads that country's zones from LocalDataStore
 * into the list with the current choice passed to the adapter, and a tap sends a TimezoneEffect
 * before closing the page.
 */
package com.lorrotor.homgar.ui.fragment.home

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import app.data.store.LocalDataStore
import text.StringKey
import app.text.TextManager
import app.ui.adapter.TimezoneAdapter
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.Timezone
import com.lorrotor.homgar.msg.TimezoneEffect
import app.ui.ClickBinder

class TimezoneSelectFragment : BaseFragment() {

    private var isoCode: String = ""
    private var selectedTimezone: Timezone? = null
    /**
     * Filled once in initView; item positions index directly into it.
     */
    private val timezoneList = ArrayList<Timezone>()

    private lateinit var tvTitle: TextView
    private lateinit var lvTimezone: ListView
    private lateinit var btnBack: ImageButton

    override fun getLayoutId(): Int {
        return R.layout.fragment_timezone_select
    }

    override fun initData() {
        ClickBinder.bindClick(btnBack) { popBackStack() }
        ClickBinder.bindItemClick(lvTimezone) { _, _, position, _ ->
            val timezone = timezoneList[position]

            // The effect is sent before popBackStack, so the previous page already holds the new
            // choice when it resumes.
            notifyEffect(TimezoneEffect(timezone))

            popBackStack()
        }
    }

    /**
     * This depends on onCreate having set isoCode; an empty code loads whatever the store returns
     * for "".
     */
    override fun initView() {
        tvTitle = requireView().findViewById(R.id.tvTitle)
        lvTimezone = requireView().findViewById(R.id.lvTimezone)
        btnBack = requireView().findViewById(R.id.btnBack)

        setTextFromResult(TextManager.Companion, StringKey.HOME_SETTINGS_TIMEZONE, tvTitle)

        timezoneList.addAll(
            LocalDataStore.getTimezonesByCountry(
                isoCode
            )
        )

        lvTimezone.adapter =
            TimezoneAdapter(appContext, timezoneList, selectedTimezone)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isoCode = requireArguments().getString("iso_code", "")
        // A null value means no timezone is marked as current.
        selectedTimezone = requireArguments().getParcelable("timezone")
    }

}
