/*
 * Lists the user's homes, marking the one whose hid matches the current home id saved in
 * preferences and hiding the divider under the last row. The preference key includes Business.UID
 * as read when the adapter is built, so each user has their own saved choice.
 */
package app.ui.adapter

import android.content.Context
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

class HomeAdapter(private val context: Context, homes: ArrayList<Home>) : BaseAdapter() {
    /**
     * Can be replaced from outside; shown rows follow only after notifyDataSetChanged.
     */
    var homes: List<Home> = homes
    private val currentHomeIdPref = PreferenceDelegate(
        Business.SHARE_TARGET + "-current_home_" + Business.UID, "")
    private var currentHomeId by currentHomeIdPref

    override fun getCount(): Int {
        return homes.size
    }

    override fun getItem(position: Int): Any {
        return homes[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_home, null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        val home = homes[position]
        holder.nameText.text = home.homeName
        // Marks the chosen home through the icon's selected state rather than its visibility.
        holder.selectedIcon.isSelected = home.hid == currentHomeId

        // With three homes, only row 2 hides its divider.
        if (position == count - 1) {
            holder.divider.visibility = View.GONE
        } else {
            holder.divider.visibility = View.VISIBLE
        }

        return view
    }

    inner class ViewHolder(itemView: View) {
        val selectedIcon: ImageView = itemView.findViewById(R.id.ivSelected)
        val nameText: TextView = itemView.findViewById(R.id.tvName)
        val divider: View = itemView.findViewById(R.id.line)
    }
}
