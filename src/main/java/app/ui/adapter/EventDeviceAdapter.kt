/*
 * Binds a list of DevicePanel items to rows of a list view, using a holder kept in each row's tag
 * so a recycled row reuses its looked-up children. getView writes a label into the name view, then
 * picks the row's background and divider so the rows together read as one rounded block.
 * deviceList is a public var that getCount and getView read on each call, so a replaced list is
 * used from the next call on.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.DevicePanel
import text.StringKey
import app.text.TextManager

class EventDeviceAdapter(
    val context: Context,
    var deviceList: ArrayList<DevicePanel>
) : BaseAdapter() {

    override fun getCount(): Int {
        return deviceList.size
    }

    override fun getItem(position: Int): Any {
        return deviceList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: EventDeviceViewHolder
        val view: View

        // A row is inflated only when no recycled view is offered; the holder is stored in the tag
        // so a later reuse can read it back with a cast.
        if(convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_event_device, null, false)
            holder = EventDeviceViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as EventDeviceViewHolder
        }

        val item = deviceList[position]
        // Row 0 ignores its panel's name and shows the text for the EVENT_ALL key, so whatever
        // panel sits at index 0 is never named.
        if(position == 0) {
            holder.tvName.setTextFromResult(TextManager.instance, StringKey.EVENT_ALL)
        } else {
            holder.tvName.text = item.getEventDisplayName(true)
        }
        // Row backgrounds and divider lines are set for every flavour but one
        when("Verdant") {
            "Drizzle" -> {

            }
            else -> {
                // Order matters: the one-row case is tested first, or a lone row would match the
                // last-row branch and get only bottom rounding. With three rows, index 0 gets the
                // top shape, 1 plain white and 2 the bottom shape.
                when {
                    position == 0 && position == (count-1) -> {
                        holder.contentView.setBackgroundResource(R.drawable.bg_event_round)
                    }
                    position == (count-1) -> {
                        holder.contentView.setBackgroundResource(R.drawable.bg_event_bottom)
                    }
                    position == 0 -> {
                        holder.contentView.setBackgroundResource(R.drawable.bg_event_top)
                    }
                    else -> {
                        // Middle rows set a colour explicitly so a recycled view that had a
                        // rounded shape loses it.
                        holder.contentView.setBackgroundColor(context.resources.getColor(R.color.white))
                    }
                }
                holder.bottomLine.apply {
                    // INVISIBLE rather than GONE keeps the space the line takes, so the last row
                    // keeps the same height as the others.
                    visibility = if(position == (count-1)) View.INVISIBLE else View.VISIBLE
                }
            }
        }

        return view
    }

    class EventDeviceViewHolder(itemView: View) {
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val contentView: RelativeLayout = itemView.findViewById(R.id.contentView)
        val bottomLine: View = itemView.findViewById(R.id.bottomHorizontalLine)
    }
}
