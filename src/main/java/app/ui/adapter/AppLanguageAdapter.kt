/*
 * Shows the app languages in a list view, one row per LanguageBean in the mutable `languages`
 * list, with the name, a check icon when selected and a divider line. getView reuses a recycled
 * row when given one and finds its views through the LanguageViewHolder kept in the row's tag.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.LanguageBean

class AppLanguageAdapter(
    private val context: Context,
    var languages: ArrayList<LanguageBean>,
) :
    BaseAdapter() {

    override fun getCount(): Int = languages.size

    override fun getItem(position: Int): Any = languages[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val viewHolder: LanguageViewHolder
        val view: View

        // A row is inflated only when no recycled one is passed. The holder goes into the tag so
        // later binds skip the findViewById lookups.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_language, null)
            viewHolder = LanguageViewHolder(view)
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = view.tag as LanguageViewHolder
        }

        val bean = languages[position]
        viewHolder.nameView.text = bean.name
        // Both branches run because a recycled row keeps the icon state of the language it showed
        // before. INVISIBLE keeps the icon's space in the layout.
        if (bean.isSelected) {
            viewHolder.selectedIcon.visibility = View.VISIBLE
        } else {
            viewHolder.selectedIcon.visibility = View.INVISIBLE
        }

        // The divider is optional in the layout. When present it is hidden only on the last row,
        // e.g. position 4 of 5 languages.
        if (viewHolder.lineView != null) {
            if (position == count - 1) {
                viewHolder.lineView.visibility = View.INVISIBLE
            } else {
                viewHolder.lineView.visibility = View.VISIBLE
            }
        }

        return view
    }

    class LanguageViewHolder(view: View) {
        val nameView: TextView = view.findViewById(R.id.tvName)
        val selectedIcon: ImageView = view.findViewById(R.id.ivSelected)
        val lineView: View? = view.findViewById(R.id.line)
    }
}
