/*
 * Shows each SubDevice in deviceList as one list row that reads its model followed by its did in
 * parentheses. Rows are inflated from item_found_device and recycled through an ItemViewHolder
 * kept in the view's tag, so the view lookups and the chevron tint happen only when a row is first
 * inflated.
 */
package com.lorrotor.homgar.ui.adapter

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.SubDevice
import theme.ThemeColors

class AddChildAdapter(val mContext: Context) : BaseAdapter() {
    /**
     * Row order follows this list, with position i reading index i. The adapter itself never calls
     * notifyDataSetChanged after the list changes.
     */
    var deviceList = arrayListOf<SubDevice>()

    inner class ItemViewHolder(item: View) {
        var tvName: TextView = item.findViewById(R.id.tvName)
        var ivChevron: ImageView = item.findViewById(R.id.ivChevron)
    }

    override fun getCount(): Int {
        return deviceList.size
    }

    override fun getItem(i: Int): Any {
        return deviceList[i]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(i: Int, view: View?, groupRoot: ViewGroup?): View {
        var findHolder: ItemViewHolder
        val itemView: View

        if (view == null) {
            val inflater = LayoutInflater.from(mContext)
            val v = inflater.inflate(R.layout.item_found_device, null)
            findHolder = ItemViewHolder(v)
            // The tint is applied only at inflation, and recycled rows keep the filter from their
            // first bind.
            val primaryColor = ThemeColors.getColor(mContext, 1)
            val primaryFilter = PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN)
            findHolder.ivChevron.colorFilter = primaryFilter
            v.tag = findHolder
            itemView = v
        } else {
            findHolder = view.tag as ItemViewHolder
            itemView = view
        }

        val subDevice = deviceList[i] as SubDevice

        // For example, model A with did 7 is shown as A(7).
        findHolder.tvName.text = subDevice.model + "(" + subDevice.did + ")"

        return itemView
    }
}
