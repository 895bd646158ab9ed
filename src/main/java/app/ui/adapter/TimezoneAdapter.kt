/*
 * Shows a list of Timezone entries, each row with the zone text and a mark on the one matching the
 * caller's chosen zone. The selection is fixed at construction, so a different choice needs a new
 * adapter. Rows are recycled through a holder kept in the view tag, and every bind sets the mark
 * and divider again so reused rows carry nothing over.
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
import com.lorrotor.homgar.bean.Timezone

class TimezoneAdapter(
    val context: Context,
    val dataList: ArrayList<Timezone>,
    val selectedTimezone: Timezone?
) : BaseAdapter() {

    override fun getCount() = dataList.size

    override fun getItem(position: Int): Any = dataList[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: TimezoneViewHolder

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_timezone, null, false)
            holder = TimezoneViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as TimezoneViewHolder
        }

        val data = dataList[position]
        holder.tvName.text = data.zone
        // Matching compares the zone strings, not object identity, so an equal zone in a different
        // Timezone instance still gets the mark; a null selection marks no row.
        if (selectedTimezone != null) {
            if (data.zone == selectedTimezone.zone) {
                holder.ivSelected.visibility = View.VISIBLE
            } else {
                holder.ivSelected.visibility = View.INVISIBLE
            }
        } else {
            holder.ivSelected.visibility = View.INVISIBLE
        }

        // The last row hides its divider line
        holder.line?.apply {
            visibility = if(position == (count-1)) View.INVISIBLE else View.VISIBLE
        }

        return view
    }


    /**
     * The divider is nullable, so with a layout lacking that id the divider step is skipped rather
     * than failing.
     */
    class TimezoneViewHolder(itemView: View) {
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val ivSelected: ImageView = itemView.findViewById(R.id.ivSelected)
        var line: View? = itemView.findViewById(R.id.line)

    }
}
