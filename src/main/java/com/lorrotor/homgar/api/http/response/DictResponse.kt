/*
 * Carries four dictionary lists (currencies, soil types, smart weather entries and product
 * columns) and converts them to and from an Android Parcel. writeToParcel and createFromParcel
 * must handle the lists in the same order: currency, soilType, smartWeather, productColumn. The
 * order matters because the parcel holds no field names or type tags.
 */
package com.lorrotor.homgar.api.http.response

import android.os.Parcel
import android.os.Parcelable
import com.lorrotor.homgar.bean.CurrencyBean
import com.lorrotor.homgar.bean.ProductColumn
import com.lorrotor.homgar.bean.SmartWeatherBean
import com.lorrotor.homgar.bean.SoilTypeBean
import kotlinx.parcelize.parcelableCreator

data class DictResponse(
    val currency: ArrayList<CurrencyBean>,
    val soilType: ArrayList<SoilTypeBean>,
    val smartWeather: ArrayList<SmartWeatherBean>,
    val productColumn: ArrayList<ProductColumn>
) : Parcelable {

    // Each list is written as its size followed by its items
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(currency.size)
        for (it in currency) {
            // Items are written inline with no null marker or class name, so the reader must
            // already know each element type.
            it.writeToParcel(parcel, flags)
        }

        parcel.writeInt(soilType.size)
        for (it in soilType) {
            it.writeToParcel(parcel, flags)
        }

        parcel.writeInt(smartWeather.size)
        for (it in smartWeather) {
            it.writeToParcel(parcel, flags)
        }

        parcel.writeInt(productColumn.size)
        for (it in productColumn) {
            it.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DictResponse> {
        /**
         * Rebuilds the lists in write order, and a count of 0 gives an empty list. For example,
         * written sizes 2, 0, 1, 3 yield lists of those sizes.
         */
        override fun createFromParcel(parcel: Parcel): DictResponse {

            val currencyList = arrayListOf<CurrencyBean>()
            // The range is built once, so readInt consumes only the count, not one int per pass.
            for (i in 0 until parcel.readInt()) {
                // parcelableCreator looks up the element type's Parcelable creator. The soil type
                // and weather loops call CREATOR directly instead.
                currencyList.add(parcelableCreator<CurrencyBean>().createFromParcel(parcel))
            }

            val soilTypeList = arrayListOf<SoilTypeBean>()
            for (i in 0 until parcel.readInt()) {
                soilTypeList.add(SoilTypeBean.CREATOR.createFromParcel(parcel))
            }

            val smartWeatherList = arrayListOf<SmartWeatherBean>()
            for (i in 0 until parcel.readInt()) {
                smartWeatherList.add(SmartWeatherBean.CREATOR.createFromParcel(parcel))
            }
            val productColumnList = arrayListOf<ProductColumn>()

            for (i in 0 until parcel.readInt()) {
                productColumnList.add(parcelableCreator<ProductColumn>().createFromParcel(parcel))
            }

            return DictResponse(
                currencyList, soilTypeList, smartWeatherList, productColumnList
            )

        }


        override fun newArray(size: Int): Array<DictResponse?> {
            return arrayOfNulls(size)
        }
    }
}
