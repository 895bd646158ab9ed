/*
 * Lists two LCD model choices, indoor and outdoor, each with a fixed image and a check mark that
 * appears only on the row given as selectIndex. The labels are fetched once when the adapter is
 * built, and the selection is fixed at construction, so showing a different choice needs a new
 * adapter.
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

class Hcs666frfLcdIconAdapter(private val context: Context, private val selectIndex: Int) :
    BaseAdapter() {

    /**
     * Index 0 is indoor and index 1 is outdoor, matching the images chosen in getView and the
     * meaning of selectIndex.
     */
    private val list = arrayOf(
        TextManager.getText(StringKey.SENSOR_MODEL_INDOOR),
        TextManager.getText(StringKey.SENSOR_MODEL_OUTDOOR)
    )

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_hcs666frf_x_model, null, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        holder.textViewName.text = list[position]
        val sc = ThemeColors.getColor(context, 1)
        // SRC_IN paints the theme color over the check icon's visible pixels and keeps its shape.
        val filter = PorterDuffColorFilter(sc, PorterDuff.Mode.SRC_IN)
        holder.ivSelected.colorFilter = filter
        when (position) {
            0 -> {
                holder.ivModel.setImageResource(R.mipmap.img_lcd_indoor)
            }
            1 -> {
                holder.ivModel.setImageResource(R.mipmap.img_lcd_outdoor)
            }
        }
        if (selectIndex == position) {
            holder.ivSelected.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the row the same size whether or not it is
            // selected.
            holder.ivSelected.visibility = View.INVISIBLE
        }
        return view
    }

    private class ViewHolder(itemView: View) {
        val ivModel: ImageView = itemView.findViewById(R.id.ivModel)
        val textViewName: TextView = itemView.findViewById(R.id.tvName)
        val ivSelected: ImageView = itemView.findViewById(R.id.ivSelected)
    }
}
