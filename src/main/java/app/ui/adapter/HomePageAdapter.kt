/*
 * Lists the user's homes and marks the one whose hid equals the current home id stored in
 * preferences. A row view is inflated once, its check icon is given a theme-colored tint, and the
 * view is then reused through a holder kept in its tag. Each bind sets only the home name and the
 * icon's visibility. Positions double as item ids.
 */
package app.ui.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.text.PreferenceDelegate
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.Home
import theme.ThemeColors

class HomePageAdapter(private val context: Context, var homes: ArrayList<Home>) : BaseAdapter() {
    private var textColors: ColorStateList? = null
    /**
     * The preference key joins Business.SHARE_TARGET and Business.UID as they stand when this
     * adapter is created, so each user id has its own stored selection.
     */
    private val currentHomeId: String by PreferenceDelegate(Business.SHARE_TARGET + "-current_home_" + Business.UID, "")

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        val holder: HomeViewHolder
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_homepage, null)
            holder = HomeViewHolder(view)
            val selectedIcon = view.findViewById<ImageView>(R.id.ivSelected)
            holder.selectedIcon = selectedIcon
            val nameView = view.findViewById<TextView>(R.id.tvName)
            holder.nameView = nameView
            // The tint is applied only when a row is first inflated, and recycled rows keep the
            // same filter. SRC_IN keeps the icon's shape and replaces its pixels with the theme
            // color.
            val resourceId = ThemeColors.getColor(context, 1)
            val porterDuffColorFilter = PorterDuffColorFilter(resourceId, PorterDuff.Mode.SRC_IN)
            holder.selectedIcon.colorFilter= porterDuffColorFilter
            view.tag = holder
        } else {
            holder = view.tag as HomeViewHolder
        }
        if (this.textColors == null) {
            this.textColors = holder.nameView.textColors
        }
        val homeBean = this.homes[position]
        // Exactly the row whose hid matches shows the icon. INVISIBLE instead of GONE keeps the
        // icon's space, so marked and unmarked rows lay out alike.
        if (homeBean.hid == this.currentHomeId) {
            holder.selectedIcon.visibility = View.VISIBLE
        } else {
            holder.selectedIcon.visibility = View.INVISIBLE
        }
        holder.nameView.text = homeBean.homeName

        return view!!
    }

    override fun getCount(): Int {
        return homes.size
    }

    override fun getItem(position: Int): Any {
        return this.homes[position]
    }

    /**
     * The list index serves as the id, so ids follow positions rather than homes when the list
     * changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class HomeViewHolder(itemView: View) {
        var selectedIcon: ImageView = itemView.findViewById(R.id.ivSelected)
        var nameView: TextView = itemView.findViewById(R.id.tvName)
    }
}
