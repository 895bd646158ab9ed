/*
 * Feeds a list-type view with two sensor model choices, indoor and outdoor, each row showing a
 * localized name and a matching LCD image. A row is inflated only when no view is offered for
 * reuse. Its ViewHolder is stored in the view's tag so later calls can reuse it without new
 * lookups.
 */
package com.lorrotor.homgar.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.lorrotor.homgar.R
import text.StringKey
import app.text.TextManager

class HCS666FRF_XLcdIconAdapter(val mContext: Context) : BaseAdapter() {

    class ViewHolder(view: View) {
        val icon: ImageView = view.findViewById(R.id.ivModel)
        val name: TextView = view.findViewById(R.id.tvName)
    }

    /**
     * The labels are fetched once when the adapter is built. Their order must match the positions
     * 0 and 1 used for the icons in getView.
     */
    private val models = arrayOf(
        TextManager.TextLookup.getText(StringKey.SENSOR_MODEL_INDOOR),
        TextManager.TextLookup.getText(StringKey.SENSOR_MODEL_OUTDOOR)
    )

    override fun getCount() = models.size
    override fun getItem(position: Int) = models[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val (num: View, holder: ViewHolder) = if (convertView == null) {
            val v = LayoutInflater.from(mContext)
                .inflate(R.layout.item_hcs666frf_x_model, null, false)
            val h = ViewHolder(v)
            v.tag = h
            Pair(v, h)
        } else {
            val v = convertView
            // A recycled row carries the ViewHolder set when it was inflated, so this cast holds
            // for views this adapter created.
            val h = convertView.tag as ViewHolder
            Pair(v, h)
        }
        holder.name.text = models[position]
        when (position) {
            0 -> holder.icon.setImageResource(R.mipmap.img_lcd_indoor)
            1 -> holder.icon.setImageResource(R.mipmap.img_lcd_outdoor)
        }
        return num
    }
}
