/*
 * A list adapter that shows device panels as radio-style rows, one for choosing which device a
 * soil sensor is bound to. Row views are inflated once and then reused through a ViewHolder kept
 * in the view's tag. Each bind sets the panel name and an icon that switches between unselected
 * and selected images. A row is marked selected when its panel has the same addr and port as
 * selectedPanel. selectedPanel is fixed at construction, so a different choice needs a new
 * adapter.
 */
package app.ui.adapter

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.DevicePanel
import util.resolveColor

/**
 * The deviceList property is read on every count, item and view call, so the rows track its
 * current contents.
 */
class SoilSensorBindAdapter(
    val context: Context,
    var deviceList: ArrayList<DevicePanel>,
    val selectedPanel: DevicePanel?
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
        val holder: ViewHolder // to reference the child views for later actions
        val cellView: View
        if (convertView == null) {
            cellView = LayoutInflater.from(context).inflate(R.layout.item_soil_sensor_bind, null, false)
            holder = ViewHolder(cellView)
            // The tint is set only when a view is inflated, because the color filter stays on the
            // ImageView when the row is reused.
            val primaryColor = context.resolveColor(1)
            val colorFilter = PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN)
            holder.selectedIcon.colorFilter = colorFilter
            cellView.tag = holder
        } else {
            cellView = convertView
            holder = convertView.tag as ViewHolder
        }
        val sub: DevicePanel = deviceList[position]
        holder.nameText.text = sub.getDisplayName(true)
        // A new StateListDrawable is built on every bind. The not-selected image is added first,
        // so it matches whenever state_selected is absent.
        val selState = StateListDrawable()
        selState.addState(arrayOf(-android.R.attr.state_selected).toIntArray(), context.getDrawable(R.mipmap.img_radio))
        val checked = context.getDrawable(R.mipmap.img_radio_select)
        selState.addState(arrayOf(android.R.attr.state_selected).toIntArray(), checked)
        holder.selectedIcon.setImageDrawable(selState)
        // Panels are matched by addr and port, not by object identity. With no selectedPanel, no
        // row is selected.
        holder.selectedIcon.isSelected =
            selectedPanel != null && selectedPanel.addr == sub.addr && selectedPanel.port == sub.port
        return cellView
    }

    /**
     * Finds the name text and the selection icon once per inflated row.
     */
    class ViewHolder(view: View) {
        val nameText: TextView
        val selectedIcon: ImageView

        init {
            nameText = view.findViewById(R.id.tvName)
            selectedIcon = view.findViewById(R.id.ivSelected)
        }
    }
}
