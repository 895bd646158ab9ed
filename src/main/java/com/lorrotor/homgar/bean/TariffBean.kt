/*
 * Decodes and encodes a device tariff setting as a hex string. gatTariffByParam reads a one-byte
 * header, then a three-byte budget and a two-byte default charge, then one twelve-character
 * TariffItemBean block for each extra tier, and toParam writes the same layout back. Multi-byte
 * fields are stored low byte first, so both directions swap bytes with the same shift-and-mask
 * pattern. The default charge is kept apart from tariffItems, but getTariffItems and setTariffItem
 * present it as slot 0, so a caller's index is one ahead of the list's own.
 */
package com.lorrotor.homgar.bean

import android.os.Parcelable
import extensions.getStackTraceString
import kotlinx.parcelize.Parcelize
import app.text.Logger
import java.math.BigDecimal
import java.math.RoundingMode

@Parcelize
data class TariffBean(var tariffType: Int = 0, var peakNotice: Boolean = false, var budget: Int = 0, var defaultCharge: Float = 0F, private val tariffItems: ArrayList<TariffItemBean> = arrayListOf()) : Parcelable {
    companion object {

        private val TAG = TariffBean::class.java.simpleName

        /**
         * Returns an empty TariffBean instead of null on any length mismatch, bad item block or
         * non-hex text. In the header byte, bits 0-1 are the type, bits 2-4 the tier count
         * including the default charge, and bit 5 the peak flag.
         */
        fun gatTariffByParam(param: String): TariffBean {
            if (param.length < 2) {
                Logger.logError(TAG, "gatTariffByParam  参数解析错误")
                return TariffBean()
            }
            return try {
                val bean = TariffBean()
                val str1 = param.substring(0, 2)
                var halfStr1 = str1.toInt(16)
                bean.tariffType = halfStr1 and 0x3
                halfStr1 = halfStr1 shr 2
                val tariffItemNum = halfStr1 and 0x7
                // After the shift by 2 above, bit 3 here is the original bit 5.
                bean.peakNotice = (halfStr1 shr 3) and 0x1 == 1
                when {
                    bean.tariffType == 0 && param.length == 2 && tariffItemNum == 0 -> {
                        bean
                    }
                    // A count of n needs exactly (n-1)*12+12 characters; for example, header "2d"
                    // means type 1, count 3 and peak on, so the whole string must be 36 characters
                    // long.
                    bean.tariffType != 0 && tariffItemNum > 0 && param.length == (tariffItemNum - 1) * TariffItemBean.PARAM_LENGTH + HEAD_LENGTH -> {
//                        有阶梯计费设置
                        val str2 = param.substring(2, 2 + BUDGET_LENGTH)
                        val budge = str2.toInt(16)
                        // Reverses the three bytes, so "102700" gives 0x002710, a budget of 10000.
                        bean.budget = ((budge and 0xff00) or ((budge shr 16) or (budge shl 16))) and 0xffffff
                        val str3 = param.substring(2 + BUDGET_LENGTH, 2 + BUDGET_LENGTH + DEFALT_CHARGE_LENGTH)
                        val charge = str3.toInt(16)
                        // Swaps the two bytes and scales by 10000, so "8813" becomes 0x1388 =
                        // 5000, which is 0.5.
                        bean.defaultCharge = BigDecimal((((charge shl 8) or (charge shr 8)) and 0xFFFF) / 10000.0).setScale(TariffItemBean.PRECISION, RoundingMode.HALF_UP).toFloat()
                        // Tier 0 is the default charge, so item blocks start at index 1 and sit
                        // after the 12-character head.
                        for (index in 1 until tariffItemNum) {
                            val subStr = param.substring((index - 1) * TariffItemBean.PARAM_LENGTH + HEAD_LENGTH, (index - 1) * TariffItemBean.PARAM_LENGTH + TariffItemBean.PARAM_LENGTH + HEAD_LENGTH)
                            TariffItemBean.getTariffItemByParam(subStr)?.let {
                                bean.tariffItems.add(it)
                            } ?: run {
                                Logger.logError(TAG, "gatTariffByParam  参数解析错误")
                                return TariffBean()
                            }
                        }
                        bean
                    }
                    else -> {
                        Logger.logError(TAG, "gatTariffByParam  参数解析错误")
                        TariffBean()
                    }
                }
            } catch (numberFormatException: NumberFormatException) {
                Logger.logError("TariffBean", numberFormatException.getStackTraceString())
                TariffBean()
            }
        }

        /**
         * Two characters of header, six of budget and four of default charge.
         */
        private const val HEAD_LENGTH = 2 + 6 + 4
        private const val BUDGET_LENGTH = 6
        private const val DEFALT_CHARGE_LENGTH = 4
    }
    /**
     * For a tiered tariff, returns a shallow copy with a new item holding only defaultCharge
     * inserted at position 0, so the stored item beans are shared with the copy. Type 0 gives an
     * empty list.
     */
    fun getTariffItems(): ArrayList<TariffItemBean> {
        return if (tariffType > 0 ) {
            val list = tariffItems.clone() as ArrayList<TariffItemBean>
            val bean = TariffItemBean()
            bean.tariff = defaultCharge
            list.add(0, bean)
            list
        } else {
            arrayListOf()
        }
    }

    /**
     * Index 0 updates only defaultCharge. Higher indexes map to tariffItems[index-1], replacing an
     * existing entry or appending, so index must not exceed tariffItems.size + 1 or ArrayList.add
     * throws.
     */
    fun setTariffItem(index: Int, tariffItemBean: TariffItemBean) {
        if (index == 0) {
            defaultCharge = tariffItemBean.tariff
        } else {
            if (tariffItems.size > index - 1) {
                tariffItems.set(index - 1, tariffItemBean)
            } else {
                tariffItems.add(index - 1, tariffItemBean)
            }
        }
    }

    /**
     * Type 0 sends only the header byte, so any stored items, budget and charge are dropped.
     * Otherwise the header count is tariffItems.size + 1; for example, type 1 with two items and
     * peak on gives 1 | 12 | 32 = 0x2d.
     */
    fun toParam(): String {
        val peakValue = if (peakNotice) 1 else 0
        var param: String
        if (tariffType == 0) {
            param = peakValue.shl(5).toString(16).transStr(1)
        } else {
            // budget is sent as 3 bytes and the default charge as 2 bytes, low byte first
            val chargeValue = (defaultCharge * 10000).toInt()
            param = "" +
                    tariffType.or(tariffItems.size.plus(1).shl(2)).or(peakValue.shl(5)).toString(16).transStr(1)
            param += (budget.and(0xff00).or(budget.shr(16).or(budget.shl(16))).and(0xffffff)).toString(16).transStr(3)
            // Uses the same byte swap as parsing, so 5000 (0x1388) is written as "8813".
            param += (chargeValue.shl(8).or(chargeValue.shr(8)).and(0xffff)).toString(16).transStr(2)
            for (index in 1..tariffItems.size) {
                param += tariffItems[index - 1].toParam()
            }
        }
        return param
    }

    /**
     * Left-pads with zeros to standNum bytes of hex; a string already longer than that comes back
     * unchanged.
     */
    private fun String.transStr(standNum: Int): String {
        return if (length == standNum * 2) this else {
            val sb = StringBuilder()
            for (index in 0 until standNum * 2 - length) {
                sb.append('0')
            }
            sb.append(this).toString()
        }
    }
}
