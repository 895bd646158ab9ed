/*
 * Backs a list of currency choices: the list is sorted by numeric code once, when the adapter is
 * built, and each row is then drawn from a recycled or newly inflated view. A row shows the
 * currency's name, or a shared localized label for code 0. It marks the chosen entry through the
 * icon's selected state and hides the divider under the last row. View lookups are cached in a
 * holder kept in the view's tag, so the holder's ids must match the item_currency layout.
 */
package app.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.CurrencyBean

/**
 * Sorting happens only here, so a list later assigned to currencies keeps whatever order it
 * arrives in.
 */
class CurrencyAdapter(private val context: Context, var currencies: ArrayList<CurrencyBean>) : BaseAdapter() {
    init {
        if (this.currencies.size > 1) {
            // Ascending by code, with compareValues doing the comparison.
            this.currencies.sortWith(CurrencyCodeComparator())
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        val holder: CurrencyViewHolder
        if (view == null) {
            view = ViewUtilsKt.inflateView(
                context,
                R.layout.item_currency,
                null,
                false,
                "from(mContext).inflate(R…em_currency, null, false)"
            )
            holder = CurrencyViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as CurrencyViewHolder
        }
        val currency = currencies[position]
        val label = holder.label
        // A code of 0 marks the catch-all entry, which shows the localized "others" text instead
        // of its own name.
        label.text = if(currency.code==0) {
            TextManager.lookup.getText(StringKey.COMMON_OTHERS)
        }else{
            currency.name
        }
        val selectedIcon = holder.selectedIcon
        val divider = holder.divider
        selectedIcon.isSelected = currency.isSelected
        if (divider != null) {
            // INVISIBLE rather than GONE keeps the divider's space, so the last row measures the
            // same as the rest. The null check covers a layout without a view of id line.
            if (position == count - 1) {
                divider.visibility = View.INVISIBLE
            } else {
                divider.visibility = View.VISIBLE
            }
        }

        return view
    }

    override fun getCount(): Int {
        return currencies.size
    }

    override fun getItem(position: Int): Any {
        return this.currencies[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private class CurrencyCodeComparator : Comparator<CurrencyBean>{
        override fun compare(a: CurrencyBean, b: CurrencyBean): Int {
            return compareValues(a.code, b.code)
        }
    }

    class CurrencyViewHolder(itemView: View) {
        val label: TextView = itemView.findViewById(R.id.tvCharacter)
        val selectedIcon: ImageView = itemView.findViewById(R.id.ivSelected)
        var divider: View? = itemView.findViewById(R.id.line)

    }
}
