package listener

import android.view.View
import android.widget.AdapterView
import com.lorrotor.homgar.ui.fragment.home.CurrencySettingsFragment

/**
 * Picking a row of the currency list makes it the current currency: only that row is marked
 * selected, and the list redraws. Saving happens separately.
 */
class CurrencyItemClickListener(private val fragment: CurrencySettingsFragment) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val picked = fragment.currencyList[position]
        fragment.currentCurrency = picked.code
        fragment.currencyList.forEach { it.isSelected = it.code == picked.code }
        fragment.adapter?.notifyDataSetChanged()
    }
}
