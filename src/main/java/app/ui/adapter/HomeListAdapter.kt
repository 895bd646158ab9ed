/*
 * Shows the user's homes in a ListView and marks the one whose hid equals the current home id
 * stored in preferences. getView inflates or reuses a row, binds it through HomeViewHolder, and
 * sets the check icon and selected state from that comparison.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.text.PreferenceDelegate
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.Home

class HomeListAdapter(private val context: Context, private var homes: ArrayList<Home>) : BaseAdapter() {
    /**
     * Read and written through PreferenceDelegate under a key that includes Business.SHARE_TARGET
     * and Business.UID.
     */
    private var currentHomeId: String by PreferenceDelegate(Business.SHARE_TARGET + "-current_home_" + Business.UID, "")

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View? = convertView
        val holder: HomeViewHolder
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_home_select, null)
            holder = HomeViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as HomeViewHolder
        }
        val home: Home = homes[position]
        // Both branches set every state because rows are recycled, and a reused row could
        // otherwise keep another home's icon and highlight. INVISIBLE keeps the icon's space, so
        // names stay aligned.
        if (home.hid == currentHomeId) {
            holder.selectedIcon.setVisibility(View.VISIBLE)
            holder.contentLayout.setSelected(true)
            holder.nameView.setSelected(true)
        } else {
            holder.selectedIcon.setVisibility(View.INVISIBLE)
            holder.contentLayout.setSelected(false)
            holder.nameView.setSelected(false)
        }
        holder.nameView.text = home.homeName
        return view
    }

    override fun getCount(): Int {
        return homes.size
    }

    override fun getItem(position: Int): Any {
        return homes[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class HomeViewHolder(view: View) {
        val contentLayout: LinearLayout = view.findViewById(R.id.llContent)
        val nameView: TextView = view.findViewById<TextView>(R.id.tvName)
        val selectedIcon: ImageView = view.findViewById<ImageView>(R.id.ivSelected)
    }
}
