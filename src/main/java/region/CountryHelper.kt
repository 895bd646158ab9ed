package region

import app.data.store.LocalDataStore
import com.lorrotor.homgar.bean.Country

/** Countries from the local country table. */
object CountryHelper {

    @JvmStatic
    fun getCountryByIsoCode(isoCode: String): Country? = LocalDataStore.getCountryByIsoCode(isoCode)
}
