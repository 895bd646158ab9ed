/*
 * Lets the user pick a country from a list loaded through CountryPresenter. A side letter bar
 * jumps the list to the first entry for a letter. initViews connects the presenter to this view
 * and starts the country request, passing results to ResultConsumer and errors to ErrorConsumer;
 * showCountries then builds the adapter from the list. What a row click does depends on
 * launcher_type from the arguments: store the country, store an area code and post an
 * AreaCodeEffect, or post an IsoCodeEffect. Each of these then leaves the fragment.
 */
package com.lorrotor.homgar.ui.fragment

import app.ui.adapter.CountryAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.RxScheduler
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Country
import com.lorrotor.homgar.msg.AreaCodeEffect
import com.lorrotor.homgar.msg.IsoCodeEffect
import com.lorrotor.homgar.ui.widget.SideIndexBar
import app.device.mvp.CountryView
import listener.bindClick
import listener.bindItemClick
import text.StringKey
import app.text.TextManager
import app.device.CountryPresenter
import consumer.ErrorConsumer
import app.consumer.ResultConsumer

class CountryListFragment : BaseMvpFragment<CountryPresenter>(), CountryView {

    private lateinit var sideBar: SideIndexBar
    private lateinit var tvTitle: TextView
    private lateinit var textDialog: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var lvCountry: ListView

    private var adapter: CountryAdapter? = null
    /**
     * Read from launcher_type in initViews. An absent key gives 0, which matches no branch in the
     * click handler, so clicks then do nothing.
     */
    private var launcherType: Int = 1

    override val layoutId: Int
        get() = R.layout.fragment_country

    override fun initViews() {
        presenter = CountryPresenter()

        // Must happen before the request below, which dereferences view with !! and would throw if
        // it were still null.
        presenter.view = this

        sideBar = requireView().findViewById(R.id.sideBar)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        textDialog = requireView().findViewById(R.id.textDialog)
        btnBack = requireView().findViewById(R.id.btnBack)
        lvCountry = requireView().findViewById(R.id.lvCountry)
        sideBar.setTextDialog(textDialog)
        val country: Country? = requireArguments().getParcelable("country")
        launcherType = requireArguments().getInt("launcher_type")
        val countryPresenter = presenter
        countryPresenter.model.getCountries()
            .compose(RxScheduler.Obs_io_main())
            .`as`(countryPresenter.view!!.bindAutoDispose()).subscribe(
                ResultConsumer(countryPresenter, 5),
                ErrorConsumer(countryPresenter, 7)
            )
        tvTitle.text = TextManager.TextLookup.getText(StringKey.COUNTRY_TITLE)
    }

    override fun initListeners() {
        btnBack.bindClick {
            popBackStack()
        }
        // An empty letter, a letter with no index entry, or a list that has not loaded yet all
        // give -1 and leave the scroll position unchanged.
        sideBar.setOnLetterChangedListener { letter ->
            val position = if (letter.isNotEmpty()) {
                adapter?.letterIndex?.get(letter) ?: -1
            } else -1
            if (position != -1) {
                lvCountry.setSelection(position)
            }
        }
        lvCountry.bindItemClick { _, _, position, _ ->
            val country = adapter?.items?.get(position)?.country
            // Rows whose country has a null or empty code are ignored, which is why the !! uses
            // below cannot fail.
            if (!(country?.code.isNullOrEmpty())) {
                // 1: 选择国家, 2: 选择区号, 3: 选择 ISO 代码
                when (launcherType) {
                    1 -> {
                        Business.setLastAreaCode(country!!.code)
                        Business.setCountry(country)
                        popBackStack()
                    }

                    2 -> {
                        Business.setLastAreaCode(country!!.code)
                        notifyEffect(AreaCodeEffect(country.code))
                        popBackStack()
                    }

                    // ISO mode posts only the domain abbreviation and, unlike modes 1 and 2,
                    // stores no area code.
                    3 -> {
                        notifyEffect(IsoCodeEffect(country!!.domainAbbreviation))
                        popBackStack()
                    }
                }
            }
        }
    }

    override fun showCountries(countryList: List<Country>) {
        adapter = CountryAdapter(getHostContext(), countryList as ArrayList<Country>).apply {
            // Area-code display is turned on only for launcher type 2.
            isAreaCodeMode = launcherType == 2
        }
        adapter?.notifyDataSetChanged()
        lvCountry.adapter = adapter
    }
    override fun onResume() {
        super.onResume()
        // Reattaches this fragment as the presenter's view each time it resumes.
        presenter.view = this
    }

}
