/*
 * Shows a two-tab history screen for one device, where the title, tab icons, tab labels and chart
 * units all depend on the "type" argument. onCreate reads type, MID, addr and port from the
 * arguments. initView sets the labels and the timeUnit/intervalUnit pair, then builds a pager
 * whose two pages are DeviceRecordWebFragment instances that get the same device arguments plus
 * one unit each. The adapter reads timeUnit and intervalUnit only when it creates a page, so the
 * type branch must run before the adapter is set. initListener switches pages from the radio group
 * instead of swiping.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.arch.QMUIFragmentPagerAdapter
import com.qmuiteam.qmui.widget.QMUIViewPager
import ext.singleClick
import text.StringKey
import app.text.TextManager

class DeviceRecordFragment: BaseFragment() {

    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var viewPager: QMUIViewPager
    private lateinit var rgTab: RadioGroup
    private lateinit var rb24Hour: RadioButton
    private lateinit var rb10Day: RadioButton
    /**
     * Only the exact value "wateramount" selects the water-statistics layout; any other value,
     * including the empty default, gets the sensor layout.
     */
    private var type = ""
    private var mid = ""
    /**
     * The defaults of 1 are always overwritten in onCreate, and Bundle.getInt returns 0 when the
     * key is missing.
     */
    private var addr = 1
    private var port = 1
    /**
     * Sent to page 0 as its echartType: "h" for sensors, "d" for water statistics.
     */
    private var timeUnit = "h"
    /**
     * Sent to page 1 as its echartType: "d" for sensors, "m" for water statistics.
     */
    private var intervalUnit = "d"

    override fun getLayoutId() = R.layout.fragment_statistics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 传入的类型和设备mid、地址、端口号等
        type = requireArguments().getString("type", "")
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
    }

    override fun initView() {

        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        viewPager = requireView().findViewById(R.id.viewPager)
        rgTab = requireView().findViewById(R.id.rgTab)
        rb24Hour = requireView().findViewById(R.id.rb24Hour)
        rb10Day = requireView().findViewById(R.id.rb10day)

        // 显示内容根据进入类型来设定
        if (type == "wateramount") {
            // 若为用水统计，则显示“过去30天”、“过去12月”两个选项
            tvTitle.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_STATISTICS)
            // The negative state_checked entry matches the unchecked button and the positive one
            // matches the checked button. setBounds is required because setCompoundDrawables,
            // unlike the WithIntrinsicBounds variant, draws nothing on a drawable without bounds.
            val drawable1 = StateListDrawable()
            drawable1.addState(intArrayOf(-android.R.attr.state_checked), getHostContext().getDrawable(R.mipmap.btn_30_day))
            drawable1.addState(intArrayOf(android.R.attr.state_checked), ContextCompat.getDrawable(getHostContext(), R.mipmap.btn_30_day_check))
            drawable1.setBounds(0, 0, drawable1.minimumWidth, drawable1.minimumHeight)
            rb24Hour.setCompoundDrawables(null, drawable1, null, null)
            val drawable2 = StateListDrawable()
            drawable2.addState(intArrayOf(-android.R.attr.state_checked), getHostContext().getDrawable(R.mipmap.btn_12_month))
            drawable2.addState(intArrayOf(android.R.attr.state_checked), ContextCompat.getDrawable(getHostContext(), R.mipmap.btn_12_month_check))
            drawable2.setBounds(0, 0, drawable2.minimumWidth, drawable2.minimumHeight)
            rb10Day.setCompoundDrawables(null, drawable2, null, null)
            rb24Hour.text = TextManager.TextLookup.getText(StringKey.LAST_30_DAY)
            rb10Day.text = TextManager.TextLookup.getText(StringKey.LAST_12_MONTH)
            // Water statistics chart days on page 0 and months on page 1, so rb24Hour and rb10Day
            // keep their names even though their labels now say 30 days and 12 months.
            timeUnit = "d"
            intervalUnit = "m"
        } else {
            // 若为温湿度，则显示“过去24小时”、“过去10天”两个选项
            tvTitle.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)
            val drawable1 = StateListDrawable()
            drawable1.addState(intArrayOf(-android.R.attr.state_checked), getHostContext().getDrawable(R.mipmap.btn_1_day))
            drawable1.addState(intArrayOf(android.R.attr.state_checked), ContextCompat.getDrawable(getHostContext(), R.mipmap.btn_1_day_check))
            drawable1.setBounds(0, 0, drawable1.minimumWidth, drawable1.minimumHeight)
            rb24Hour.setCompoundDrawables(null, drawable1, null, null)
            val drawable2 = StateListDrawable()
            drawable2.addState(intArrayOf(-android.R.attr.state_checked), getHostContext().getDrawable(R.mipmap.btn_10_day))
            drawable2.addState(intArrayOf(android.R.attr.state_checked), ContextCompat.getDrawable(getHostContext(), R.mipmap.btn_10_day_check))
            drawable2.setBounds(0, 0, drawable2.minimumWidth, drawable2.minimumHeight)
            rb10Day.setCompoundDrawables(null, drawable2, null, null)
            rb24Hour.text = TextManager.TextLookup.getText(StringKey.LAST_1_DAY)
            rb10Day.text = TextManager.TextLookup.getText(StringKey.LAST_10_DAY)
            timeUnit = "h"
            intervalUnit = "d"
        }

        // Pages change only through the radio group, so the checked tab and the visible page stay
        // in step.
        viewPager.setSwipeable(false) // 禁止左右滑动
        // 使用childFragmentManager进行多页面管理
        viewPager.adapter = object : QMUIFragmentPagerAdapter(childFragmentManager) {
            override fun createFragment(index: Int): QMUIFragment {
                return when (index) {
                    0 -> {// tab为0时，type如果是wateramount则表示“过去30天”，否则表示为“过去24小时”
                        DeviceRecordWebFragment().apply {
                            val b = Bundle()
                            b.putString("type", this@DeviceRecordFragment.type)
                            b.putString("MID", this@DeviceRecordFragment.mid)
                            b.putInt("addr", this@DeviceRecordFragment.addr)
                            b.putInt("port", this@DeviceRecordFragment.port)
                            // In this branch index is always 0, so lazyLoad is false and page 0
                            // loads its chart as soon as its view is built.
                            b.putBoolean("lazyLoad", index != 0)  // 只加载第一个tab内容
                            b.putString("echartType", timeUnit)
                            arguments = b
                        }
                    }

                    1 -> {// tab为1时，type如果是wateramount则表示“过去12月”，否则表示为“过去10天”
                        DeviceRecordWebFragment().apply {
                            // 使用Bundle向子控件传参
                            val b = Bundle()
                            b.putString("type", this@DeviceRecordFragment.type)
                            b.putString("MID", this@DeviceRecordFragment.mid)
                            b.putInt("addr", this@DeviceRecordFragment.addr)
                            b.putInt("port", this@DeviceRecordFragment.port)
                            // Here index is 1, so lazyLoad is true and page 1 stays blank until
                            // its loadRecordUrl is called, either by its reload button or by a
                            // LOAD_WEB_STATISTICS event.
                            b.putBoolean("lazyLoad", index != 0)  // 只加载第一个tab内容
                            b.putString("echartType", intervalUnit)
                            arguments = b
                        }
                    }
                    else -> null as QMUIFragment
                }
            }
            // The count of 2 matches the two radio buttons; createFragment handles only index 0
            // and index 1.
            override fun getCount(): Int {
                return 2
            }
        }
    }

    override fun initListener() {
        // 返回按钮
        btnBack.singleClick {
            popBackStack()
        }

        // 统计单位按钮被更改
        rgTab.setOnCheckedChangeListener { _, checkedId ->
            viewPager.currentItem = if (checkedId == R.id.rb24Hour) 0 else 1
        }
    }
}
