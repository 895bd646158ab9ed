/*
 * Shows a pick list of sub-devices in which the chosen row shows a check mark, and position 0 is
 * the "none" choice. selectedAddr is fixed at construction, so a different choice needs a new
 * adapter. Rows are recycled through ViewHolder; the check icon's tint is set only when a row is
 * inflated, because a color filter stays on the view when it is reused.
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
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.SubDevice
import theme.ThemeColors
import java.util.ArrayList

class SoilSensorSelectAdapter (
    private val selectedAddr: Int,
    private val context: Context,
    private var deviceList: ArrayList<SubDevice>
): BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        if (null == convertView) {
            view = LayoutInflater.from(context).inflate(R.layout.item_soil_sensor_bind, null, false)
            holder = ViewHolder(view)

            val r = ThemeColors.getColor(context, 1)
            holder.selectedView.setColorFilter(PorterDuffColorFilter(r, PorterDuff.Mode.SRC_IN))

            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        // The list needs a real entry at position 0 as well, since its addr is still read by the
        // comparison below.
        val device = deviceList[position]

        // Position 0 stands for "no sensor"
        if (position == 0) {
            ViewUtilsKt.setTextFromResult(TextManager.lookup, StringKey.DEVICE_BAT_NONE, holder.nameView)
        } else {
            holder.nameView.text = device.displayName
        }

        // selectedAddr 0 means no sensor, so only the none row is checked. Otherwise any row whose
        // addr matches is checked; for example, selectedAddr 5 with addrs 3 and 5 at positions 1
        // and 2 checks only position 2. INVISIBLE rather than GONE keeps the icon's space, so the
        // row layout does not shift.
        if (selectedAddr == 0) {
            if (position == 0) {
                holder.selectedView.visibility = View.VISIBLE
            } else {
                holder.selectedView.visibility = View.INVISIBLE
            }
        } else if (selectedAddr == device.addr) {
            holder.selectedView.visibility = View.VISIBLE
        } else {
            holder.selectedView.visibility = View.INVISIBLE
        }

        return view
    }

    override fun getCount(): Int {
        return deviceList.size
    }

    override fun getItem(position: Int): Any {
        return deviceList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class ViewHolder(itemView: View) {
        val nameView: TextView = itemView.findViewById(R.id.tvName)
        val selectedView: ImageView = itemView.findViewById(R.id.ivSelected)
    }
}
