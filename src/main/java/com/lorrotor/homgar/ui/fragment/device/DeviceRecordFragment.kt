/*
 * Shows a device's history records on a two-page pager that is switched by a pair of radio tabs,
 * with swiping turned off. onCreate reads the device type, MID, address and port from the
 * arguments. initViews then looks up the views and sets the title, tab icons, tab labels and time
 * units according to the device type. Only after that does it attach the pager adapter, which
 * receives this fragment. bindListeners wires the back button and the tabs, and it relies on
 * initViews having already assigned the lateinit views.
 */
package com.lorrotor.homgar.ui.fragment.device

import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import com.qmuiteam.qmui.widget.QMUIViewPager
import listener.bindClick
import app.ui.adapter.DeviceRecordViewPagerAdapter
import theme.getThemeDrawable
import app.text.TextManager
import text.StringKey

/**
 * History record screen of a device; for the water amount it shows the controller statistics
 */
class DeviceRecordFragment: BaseFragment() {
    /**
     * These lateinit views are assigned in initViews, and touching any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var btnBack : ImageButton
    lateinit var tvTitle : TextView
    lateinit var viewPager : QMUIViewPager
    lateinit var rgTab : RadioGroup
    lateinit var rb24Hour : RadioButton
    lateinit var rb10Day : RadioButton

    var deviceType : String = ""
    var deviceMid : String = ""
    var deviceAddress = 1
    var devicePort = 1

    // Time units of the first and the second tab
    var intervalUnit = "h"
    /**
     * initViews sets these to "h" and "d", or to "d" and "m" when deviceType is "wateramount".
     */
    var rangeUnit = "d"

    override fun getLayoutId(): Int = R.layout.fragment_statistics

    override fun bindListeners() {
        btnBack.bindClick { popBackStack() }
        // Swiping is disabled, so this radio group is the only way to change page; any checked id
        // other than the two tab ids leaves the page unchanged.
        rgTab.setOnCheckedChangeListener{ _, checkedId ->
            when(checkedId){
                R.id.rb24Hour -> viewPager.currentItem = 0
                R.id.rb10day -> viewPager.currentItem = 1
            }
        }
    }

    override fun initViews() {
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        viewPager = requireView().findViewById(R.id.viewPager)
        rgTab = requireView().findViewById(R.id.rgTab)
        rb24Hour = requireView().findViewById(R.id.rb24Hour)
        rb10Day = requireView().findViewById(R.id.rb10day)
        // Only the exact type "wateramount" takes this branch; an empty or missing type falls
        // through to the else branch.
        if (deviceType == "wateramount"){
            tvTitle.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_STATISTICS)
            val firstTabDrawable = StateListDrawable()
            // The negated attribute matches the unchecked state, so the plain icon shows while the
            // button is unchecked and the themed icon shows once it is checked.
            firstTabDrawable.addState(IntArray(1) { -android.R.attr.state_checked },
                getFragmentContext().getDrawable(R.mipmap.btn_30_day))
            firstTabDrawable.addState(IntArray(1) { android.R.attr.state_checked },
                getFragmentContext().getThemeDrawable(R.mipmap.btn_30_day_check))
            // setCompoundDrawables draws with the drawable's own bounds, so without this call the
            // icon would have zero size; the bounds here come from the drawable's minimum size.
            firstTabDrawable.setBounds(0, 0, firstTabDrawable.minimumWidth, firstTabDrawable.minimumHeight)
            rb24Hour.setCompoundDrawables(null, firstTabDrawable, null, null)
            val secondTabDrawable = StateListDrawable()
            secondTabDrawable.addState(IntArray(1) { -android.R.attr.state_checked },
                getFragmentContext().getDrawable(R.mipmap.btn_12_month))
            secondTabDrawable.addState(IntArray(1) { android.R.attr.state_checked },
                getFragmentContext().getThemeDrawable(R.mipmap.btn_12_month_check))
            secondTabDrawable.setBounds(0, 0, secondTabDrawable.minimumWidth, secondTabDrawable.minimumHeight)
            rb10Day.setCompoundDrawables(null, secondTabDrawable, null, null)
            rb24Hour.text = TextManager.TextLookup.getText(StringKey.LAST_30_DAY)
            rb10Day.text = TextManager.TextLookup.getText(StringKey.LAST_12_MONTH)
            // These are set before the adapter is created below, so the units already match the
            // device type when the adapter receives this fragment.
            intervalUnit = "d"
            rangeUnit = "m"
        }else{
            tvTitle.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)
            val firstTabDrawable = StateListDrawable()
            firstTabDrawable.addState(IntArray(1) { -android.R.attr.state_checked },
                getFragmentContext().getDrawable(R.mipmap.btn_1_day))
            firstTabDrawable.addState(IntArray(1) { android.R.attr.state_checked },
                getFragmentContext().getThemeDrawable(R.mipmap.btn_1_day_check))
            firstTabDrawable.setBounds(0, 0, firstTabDrawable.minimumWidth, firstTabDrawable.minimumHeight)
            rb24Hour.setCompoundDrawables(null, firstTabDrawable, null, null)
            val secondTabDrawable = StateListDrawable()
            secondTabDrawable.addState(IntArray(1) { -android.R.attr.state_checked },
                getFragmentContext().getDrawable(R.mipmap.btn_10_day))
            secondTabDrawable.addState(IntArray(1) { android.R.attr.state_checked },
                getFragmentContext().getThemeDrawable(R.mipmap.btn_10_day_check))
            secondTabDrawable.setBounds(0, 0, secondTabDrawable.minimumWidth, secondTabDrawable.minimumHeight)
            rb10Day.setCompoundDrawables(null, secondTabDrawable, null, null)
            rb24Hour.text = TextManager.TextLookup.getText(StringKey.LAST_1_DAY)
            rb10Day.text = TextManager.TextLookup.getText(StringKey.LAST_10_DAY)
            intervalUnit = "h"
            rangeUnit = "d"
        }
        viewPager.setSwipeable(false)
        viewPager.adapter = DeviceRecordViewPagerAdapter(this, childFragmentManager)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was started without arguments, and a missing
        // "type" or "MID" becomes an empty string.
        deviceType = requireArguments().getString("type","")
        deviceMid = requireArguments().getString("MID","")
        // Bundle.getInt returns 0 for a missing key, so an absent "addr" or "port" replaces the
        // initial 1 with 0.
        deviceAddress = requireArguments().getInt("addr")
        devicePort = requireArguments().getInt("port")
    }
}
