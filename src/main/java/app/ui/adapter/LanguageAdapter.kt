/*
 * Backs a list of languages for an AdapterView, showing each entry's name and a tinted check icon
 * only on entries whose isSelected flag is set. getView inflates a row once, caches its views in a
 * LanguageViewHolder stored in the row's tag, and later rebinds recycled rows from that tag.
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
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.Language
import theme.ThemeColors
import java.util.ArrayList

class LanguageAdapter(context: Context, var languages: ArrayList<Language>)
    : BaseAdapter() {

    private val mContext: Context

    init {
        mContext = context
    }

    override fun getCount(): Int {
        return languages.size
    }

    override fun getItem(position: Int): Any {
        return languages[position]
    }

    /**
     * Ids are just positions, so they change whenever the list is reordered or replaced.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class LanguageViewHolder(view: View) {
        val nameView: TextView = view.findViewById(R.id.tvName)
        val selectedIcon: ImageView = view.findViewById(R.id.ivSelected)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: LanguageViewHolder
        val view: View
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_language, null)
            holder = LanguageViewHolder(view)
            // The tint is set only at inflation; recycled rows keep it, so rebinding does not
            // repeat it.
            val primaryColor = ThemeColors.getColor(mContext, 1)
            holder.selectedIcon.setColorFilter(PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN))

            view.tag = holder
        }  else {
            view = convertView
            holder = view.tag as LanguageViewHolder
        }

        val item = languages[position]
        holder.nameView.text = item.name
        if (item.isSelected) {
            holder.selectedIcon.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned across
            // rows.
            holder.selectedIcon.visibility = View.INVISIBLE
        }

        return view
    }
}
