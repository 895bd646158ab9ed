/*
 * Shows a pick list of sub-devices with a check icon on the selected one, where row 0 is a
 * localized "none" entry. The selection is fixed at construction through selectedAddr and compared
 * against each device's addr while binding.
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
import theme.ThemeColors
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.SubDevice

class FlowMeterAdapter(
    val selectedAddr: Int, val context: Context, var devices: ArrayList<SubDevice>
) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: FlowMeterViewHolder

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_flowmeter, null, false)
            holder = FlowMeterViewHolder(view)

            // The theme tint is applied once per inflated row, and the filter stays on the icon
            // when the view is recycled.
            val themeColor = ThemeColors.getColor(context, 1)
            holder.selectedIcon.setColorFilter(PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_IN))

            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as FlowMeterViewHolder
        }
        // Row 0 still reads its device, though only its position decides its label.
        val subDevice = devices[position]
        if (position == 0) {
            AdapterUtils.setText(TextManager.instance, StringKey.DEVICE_BAT_NONE, holder.nameText)
        } else {
            holder.nameText.text = subDevice.displayName
        }

        // An address of 0 selects the first entry
        if (selectedAddr == 0) {
            holder.selectedIcon.visibility = if (position == 0) View.VISIBLE else View.INVISIBLE
        } else {
            // Example: with selectedAddr 5, only rows whose addr is 5 show the icon. If several
            // share that addr, each is marked, and if none matches, no row is.
            holder.selectedIcon.visibility = if (selectedAddr == subDevice.addr) View.VISIBLE else View.INVISIBLE
        }

        return view
    }

    override fun getCount(): Int {
        return devices.size
    }

    override fun getItem(position: Int): Any {
        return devices[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class FlowMeterViewHolder(view: View) {
        val nameText: TextView = view.findViewById(R.id.tvName)
        val selectedIcon: ImageView = view.findViewById(R.id.ivSelected)
    }
}
