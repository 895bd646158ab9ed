/*
 * Lists event types as a rounded card. The first row is a localized "all events" entry, and the
 * rest show each event's name. Backgrounds and divider visibility are set on every bind, because
 * recycled row views keep whatever the previous row left on them.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RelativeLayout
import android.widget.TextView

import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import events.EventCatalog

class EventTypeAdapter(
    val context: Context, var events: ArrayList<EventCatalog.Event>
) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_event_device, null, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        // Fetched for every row, though row 0 ignores its name.
        val event = events[position]
        // The first entry stands for all events
        if (position == 0) {
            AdapterUtils.setText(TextManager.instance, StringKey.EVENT_ALL, holder.nameText)
        } else {
            holder.nameText.text = event.name
        }
        // With a single event, row 0 takes the top background and also hides its divider, since
        // the divider check is separate.
        if (position == 0) {
            holder.contentLayout.setBackgroundResource(R.drawable.bg_event_top)
        } else if (position == count - 1) {
            holder.contentLayout.setBackgroundResource(R.drawable.bg_event_bottom)
        } else {
            // Middle rows set plain white to replace a top or bottom drawable left on a recycled
            // view.
            holder.contentLayout.setBackgroundColor(context.resources.getColor(R.color.white))
        }
        // Only the last row hides its divider, and INVISIBLE keeps its space so the row keeps the
        // same height.
        if (position == count - 1) {
            holder.dividerView.visibility = View.INVISIBLE
        } else {
            holder.dividerView.visibility = View.VISIBLE
        }
        return view
    }

    override fun getCount(): Int {
        return events.size
    }

    override fun getItem(position: Int): Any {
        return events[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class ViewHolder(view: View) {
        val nameText: TextView = view.findViewById(R.id.tvName)
        val contentLayout: RelativeLayout = view.findViewById(R.id.contentView)
        val dividerView: View = view.findViewById(R.id.bottomHorizontalLine)
    }
}
