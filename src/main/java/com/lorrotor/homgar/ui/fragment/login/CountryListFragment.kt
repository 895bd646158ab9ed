/*
 * Lets the user pick a country from a list grouped under letter headers, with a letter bar on the
 * side, and hands the choice back in one of three ways set by the launcher_type argument. initView
 * binds the views and asks the presenter's model for the country list; the work runs off the main
 * thread, and the result or error goes to the presenter. onCountries, the view callback, builds
 * the adapter and fills the letter bar from the adapter's indexByLetter keys. After that, pressing
 * a letter scrolls the list, scrolling the list highlights a letter, and tapping a country row
 * stores or emits the choice and pops the fragment.
 */
package com.lorrotor.homgar.ui.fragment.login

import app.ui.adapter.CountryAdapter
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.RxScheduler
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Country
import com.lorrotor.homgar.msg.AreaCodeEffect
import com.lorrotor.homgar.msg.IsoCodeEffect
import com.lorrotor.homgar.ui.widget.SideIndexBar
import app.device.mvp.CountryView
import presenter.CountryListPresenter
import app.ui.ClickBinder
import app.text.Logger
import text.StringKey
import app.text.StringResources
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ListView
import android.view.View
import android.widget.TextView

class CountryListFragment : BaseMvpFragment<CountryListPresenter?>(), CountryView {
    /**
     * Null until onCountries runs, and every listener checks it, so taps, scrolls and letter
     * presses before the list loads do nothing.
     */
    private var adapter: CountryAdapter? = null
    private lateinit var sideBar: SideIndexBar
    private lateinit var tvTitle: TextView
    private lateinit var textDialog: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var lvCountry: ListView
    override fun getLayoutId2(): Int = R.layout.fragment_country

    // 1: choose the country, 2: choose an area code, 3: choose an ISO code
    private var launcherType: Int? = 1

    override fun initView() {
        presenter = CountryListPresenter()
        presenter!!.view = this
        sideBar = requireView().findViewById(R.id.sideBar)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        textDialog = requireView().findViewById(R.id.textDialog)
        btnBack = requireView().findViewById(R.id.btnBack)
        lvCountry = requireView().findViewById(R.id.lvCountry)
        sideBar.setTextDialog(textDialog)
        requireArguments().getParcelable<Country>("country")

        launcherType = requireArguments().getInt("launcher_type")

        if (launcherType == null) {
            launcherType = 1
        }
        val countryPresenter = presenter!!
        // A successful result goes to the presenter's onCountryList and any error to its onError,
        // and the subscription is bound through bindAutoDispose.
        countryPresenter.model.getCountryList()
            .compose(RxScheduler.Obs_local_io_main())
            .`as`(countryPresenter.view!!.bindAutoDispose())
            .subscribe(
                { countryList -> countryPresenter.onCountryList(countryList) },
                { throwable -> countryPresenter.onError(throwable) }
            )
        setTextFromResult(StringResources.lookup, StringKey.COUNTRY_TITLE, tvTitle)
    }

    override fun initData() {
        ClickBinder.setOnClick(btnBack) {
            popBackStack()
        }

        sideBar.setOnLetterChangedListener { letter: String? ->
            var position = -1
            // An empty letter, or one with no key in indexByLetter, leaves position at -1, so the
            // list does not move; a letter "B" mapped to 12 selects row 12.
            if (adapter != null && !letter!!.isEmpty()) {
                position = adapter!!.indexByLetter?.get(letter) ?: -1
            }

            if (position != -1) {
                lvCountry.setSelection(position)
            }
        }

        ClickBinder.setOnItemClick(
            lvCountry
        ) { _: AdapterView<*>, _: View, position: Int, _: Long ->
            if (adapter?.items?.get(position)?.viewType() != 0) {
                val country: Country? = adapter?.items?.get(position)?.country

                if (country != null) {
                    val k = launcherType

                    // Mode 1 saves the area code, the country and its ISO code into Business and
                    // then closes.
                    if (k == 1) {
                        Business.setLastAreaCode(country.code)
                        Business.setCountry(country)
                        Business.isoCode = country.isoCode

                        popBackStack()
                    } else if (k == 2) {
                        Business.setLastAreaCode(country.code)
                        notifyEffect(
                            AreaCodeEffect(country.code)
                        )

                        popBackStack()
                    } else if (k == 3) {
                        notifyEffect(
                            IsoCodeEffect(country.domainAbbreviation)
                        )
                        popBackStack()
                    }
                }
            }
        }


        lvCountry.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(
                view: AbsListView?,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                // Stays -1 when there is no adapter yet or when the header above the first visible
                // row matches no letter key.
                var currentFirstVisibleIndex = -1
                if (adapter != null) {
                    currentFirstVisibleIndex =
                        getFirstVisibleItemInitialsIndex_optimized(firstVisibleItem)
                }

                // 判断是否滑动到列表最底端
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    // At the bottom of the list the index must also be below the bar's letter
                    // count, so with 26 letters an index of 26 or more is not chosen; elsewhere
                    // any found index is chosen.
                    if (currentFirstVisibleIndex < sideBar.getLetterLength() && currentFirstVisibleIndex != -1) {
                        sideBar.setChoose(currentFirstVisibleIndex)
                    }
                } else {
                    if (currentFirstVisibleIndex != -1) {
                        sideBar.setChoose(currentFirstVisibleIndex)
                    }
                }
            }

            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                // 静止、拖动、惯性滑动滑
            }
        })
    }

    /**
     * Walks back from index to the nearest initials row (viewType() == 0). Returns the position of
     * that row's areaName among the index keys, or -1 if no key matches. A list with no initials
     * row at or before index makes the walk reach get(-1) and throw.
     */
    private fun getFirstVisibleItemInitialsIndex_optimized(
        index: Int
    ): Int {
        if (adapter == null) return -1
        // 从当前位置往前找第一个有 Initials 的数据
        var currentIndex = index
        var item = adapter!!.items.get(currentIndex)
        while (item.viewType() != 0) {
            item = adapter!!.items.get(--currentIndex)
        }
        // The header row's areaName is the text matched against the letter keys.
        val s: String? = item.country.areaName

        val indexByLetter = adapter!!.indexByLetter
        // position of the last key equal to the area name, -1 if none
        var index1 = -1
        if (indexByLetter != null) {
            for ((position, entry) in indexByLetter.entries.withIndex()) {
                if (entry.key == s) {
                    index1 = position
                }
            }
        }

        // Runs on every scroll callback and writes through the error log.
        Logger.logError("getFirstVisibleItemInitialsIndex", "s:" + s + ", index:" + index1)

        return index1
    }


    override fun onCountries(countryList: List<Country>) {
        adapter = CountryAdapter(appContext, countryList as ArrayList<Country>)
        // Dial codes are shown in the list only when picking an area code.
        adapter!!.showCode = launcherType == 2
        adapter!!.notifyDataSetChanged()
        lvCountry.setAdapter(adapter)
        // 设置右边字母的排列
        var str = ""
        if (adapter != null) {
            val map = adapter!!.indexByLetter

            if (map != null) {
                for (iterator in map.keys) {
                    str += iterator
                }
            }
        }
        // An empty list leaves the bar's previous letters in place.
        if (str.length > 0) {
            sideBar.setLetters(str)
            sideBar.postInvalidate()
        }
    }


    override fun onResume() {
        super.onResume()
        // Reattaches this view to the presenter on each resume.
        presenter!!.view = this
    }

    companion object {
        const val DEFAULT_INDEX: Int = 0
    }
}
