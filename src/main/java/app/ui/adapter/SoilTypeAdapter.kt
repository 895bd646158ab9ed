/*
 * Lists soil types and puts a radio-style marker on the row whose type equals selectedType. Each
 * bind looks up the row's label by a key built from its type. It also gives the marker a new
 * StateListDrawable in which the selected state shows the themed image. selectedType is public and
 * read on every bind, so a new value appears on each row the next time it is drawn.
 */
package app.ui.adapter

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.helpers.AppUtils
import app.text.TextManager
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.SoilTypeDataBean
import theme.ThemeColors
import java.util.ArrayList

class SoilTypeAdapter (
    var selectedType: Int,
    private val context: Context,
    private var soilTypes: ArrayList<SoilTypeDataBean>
): BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        if (null == convertView) {
            view = LayoutInflater.from(context).inflate(R.layout.item_soil_type, null, false)
            holder = ViewHolder(view)

            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        val bean = soilTypes[position]

        // The key is the prefix followed by the type number; for example, type 3 gives
        // "soil_type_3".
        val s = AppUtils.newBuilderWith("soil_type_").append(bean.type).toString()
        holder.nameView.text = TextManager.getTextByKey(s)

        val drawable = ThemeColors.getDrawable(context, R.mipmap.home_list_selected)
        holder.selectedView.setImageDrawable(drawable)

        val drawable2 = StateListDrawable()
        // A negative attribute matches when that state is absent, so this entry covers unselected
        // rows. A StateListDrawable uses the first entry that matches.
        drawable2.addState(arrayOf(-android.R.attr.state_selected).toIntArray(), context.getDrawable(R.mipmap.img_radio))
        drawable2.addState(arrayOf(android.R.attr.state_selected).toIntArray(), ThemeColors.getDrawable(context, R.mipmap.img_radio_select))
        holder.selectedView.setImageDrawable(drawable2)
        // isSelected switches the marker between the two states added above.
        holder.selectedView.isSelected = selectedType == bean.type

        return view
    }

    override fun getCount(): Int {
        return soilTypes.size
    }

    override fun getItem(position: Int): Any {
        return soilTypes[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class ViewHolder(convertView: View) {
        val nameView: TextView = convertView.findViewById(R.id.tvName)
        val selectedView: ImageView = convertView.findViewById(R.id.ivSelected)
    }
}
