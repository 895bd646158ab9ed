/*
 * Shows a fixed list of third-party libraries with their repository links in a ListView, with a
 * back button above it. initView sets the title, fills softwareList with ten entries in display
 * order and hands it to an OpenSourceAdapter bound to the ListView. initData only binds the back
 * button, which pops this fragment off the stack.
 */
package com.lorrotor.homgar.ui.fragment

import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import text.StringKey
import app.text.TextManager
import app.ui.adapter.OpenSourceAdapter
import app.ui.adapter.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.OpenSourceSoftware
import app.ui.ClickBinder

class OpenSourceLicenseFragment : BaseFragment() {

    /**
     * Filled only in initView, and the ListView shows the entries in the order they were added.
     */
    val softwareList = ArrayList<OpenSourceSoftware>()

    lateinit var tvTitle: TextView
    lateinit var lvOpenSource: ListView
    lateinit var btnBack: ImageButton

    companion object {}

    override fun getLayoutId(): Int = R.layout.fragment_open_source

    override fun initView() {
        tvTitle = requireView().findViewById(R.id.tvTitle)
        lvOpenSource = requireView().findViewById(R.id.lvOpenSource)
        btnBack = requireView().findViewById(R.id.btnBack)

        TextManager.setTextFromResult(StringKey.ABOUT_OPEN_SOURCE, tvTitle)

        // Each entry is a display name, a numeric value passed on to the adapter, and the
        // project's URL.
        softwareList.add(
            OpenSourceSoftware(
                "Anko",
                0,
                "https://github.com/Kotlin/anko"
            )
        )
        softwareList.add(
            OpenSourceSoftware(
                "Glide",
                0,
                "https://github.com/bumptech/glide"
            )
        )
        softwareList.add(
            OpenSourceSoftware(
                "Retrofit",
                0,
                "https://github.com/square/retrofit"
            )
        )
        softwareList.add(
            OpenSourceSoftware(
                "rxjava",
                0,
                "https://github.com/ReactiveX/RxAndroid"
            )
        )
        softwareList.add(
            OpenSourceSoftware(
                "AutoDispose",
                0,
                "https://github.com/uber/AutoDispose"
            )
        )
        softwareList.add(
            OpenSourceSoftware(
                "QMUI Android",
                1,
                "https://github.com/Tencent/QMUI_Android"
            )
        )
        softwareList.add(
            OpenSourceSoftware(
                "EventBus",
                0,
                "https://github.com/greenrobot/EventBus"
            )
        )
        softwareList.add(
            OpenSourceSoftware(
                "UCrop",
                0,
                "https://github.com/Yalantis/uCrop"
            )
        )
        softwareList.add(
            OpenSourceSoftware(
                "SmartRefreshLayout",
                0,
                "https://github.com/scwang90/SmartRefreshLayout"
            )
        )
        softwareList.add(
            OpenSourceSoftware(
                "CalendarView",
                0,
                "https://github.com/huanghaibin-dev/CalendarView"
            )
        )

        // The adapter is created after all ten adds, so the ListView starts with the complete
        // list.
        val adapter = OpenSourceAdapter(appContext, softwareList)
        lvOpenSource.adapter = adapter
    }

    override fun initData() {
        // btnBack exists only after initView, so this binding needs initView to have run first.
        ClickBinder.bind(btnBack) { popBackStack() }
    }
}
