package presenter

import app.base.BasePresenter
import app.data.store.LocalDataStore
import app.device.mvp.CountryView
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.Country
import io.reactivex.Observable

/**
 * The country picker's list: the countries of the local country table, named in the app's language.
 * The screen loads them through [model] off the main thread; the adapter orders them.
 */
class CountryListPresenter : BasePresenter<CountryView>() {
    val model = CountryListModel()

    fun onCountryList(countryList: List<Country>) {
        view?.onCountries(ArrayList(countryList))
    }

    fun onError(throwable: Throwable) = showRequestError(throwable)
}

/** Reads the country table. */
class CountryListModel {
    fun getCountryList(): Observable<List<Country>> =
        Observable.fromCallable<List<Country>> { LocalDataStore.getCountries(languageTable(Business.language)) }

    companion object {
        /** The name column of the country table for language (English for any other language). */
        fun languageTable(language: String?): Int = when (language) {
            "zh-CN" -> 1
            "de" -> 2
            "fr" -> 3
            "it" -> 4
            "es" -> 5
            "hu" -> 6
            "nl" -> 7
            "pl" -> 8
            "cs" -> 9
            "sk" -> 10
            "ru" -> 11
            else -> 0
        }
    }
}
