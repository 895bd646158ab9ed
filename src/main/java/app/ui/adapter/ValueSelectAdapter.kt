/*
 * Shows a list of named integer values with a theme-tinted check mark on entries flagged isSelect.
 * showSelect turns every check mark off at once without touching the flags. Callers change the
 * flags or replace items, then call notifyDataSetChanged to refresh the rows.
 */
package app.ui.adapter

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import theme.ThemeColors
import com.lorrotor.homgar.R

class ValueSelectAdapter(
    private val context: Context,
    var items: ArrayList<ValueBean>,
    var showSelect: Boolean
) : BaseAdapter() {
    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_value_select, null, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        val configColor = ThemeColors.getColor(context, 1)
        val filter = PorterDuffColorFilter(configColor, PorterDuff.Mode.SRC_IN)
        // The tint is applied on every bind, so recycled rows pick up the current theme color.
        holder.selectIcon.colorFilter = filter

        val item = items[position]
        holder.text.text = item.name
        // A row shows the mark only when both showSelect and its own flag are true; INVISIBLE
        // keeps the row width steady.
        if (showSelect && item.isSelect) {
            holder.selectIcon.visibility = View.VISIBLE
        } else {
            holder.selectIcon.visibility = View.INVISIBLE
        }

        return view
    }

    private class ViewHolder(itemView: View) {
        val text: TextView = itemView.findViewById(R.id.tvValue)
        val selectIcon: ImageView = itemView.findViewById(R.id.ivSelect)
    }

    /**
     * Equality and hash cover value, name and isSelect, so flipping isSelect changes both; two
     * beans differing only in the flag are not equal.
     */
    class ValueBean(val value: Int, val name: String) {
        var isSelect = false

        override fun hashCode(): Int {
            var result = value
            result = result * 31 + name.hashCode()
            // For value 2 and isSelect true, the hash is (2*31 + name.hashCode())*31 + 1, wrapping
            // on Int overflow.
            result = result * 31 + (if (isSelect) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "ValueBean(value=${value}, name=${name}, isSelect=${isSelect})"
        }

        override fun equals(other: Any?): Boolean {
            when {
                this === other -> return true
                other !is ValueBean -> return false
            }
            when {
                value != other.value -> return false
                name != other.name -> return false
                isSelect != other.isSelect -> return false
            }
            return true
        }
    }
}
