/*
 * Lists plain strings from itemList, one row per string, using the item_associated_controller
 * layout and a view holder cached in each row's tag so recycled rows skip the findViewById lookup.
 */
package com.lorrotor.homgar.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.lorrotor.homgar.R

class SensorAssociatedControllerAdapter : BaseAdapter {

    /**
     * The reference is fixed, so callers fill or clear this list in place. Row count and text
     * always follow its current contents.
     */
    val itemList = arrayListOf<String>()
    val mContext: Context

    constructor(context: Context) {
        mContext = context
    }

    inner class ItemViewHolder(item: View) {
        var tvName: TextView = item.findViewById(R.id.tvName)
    }

    override fun getCount(): Int {
        return itemList.size
    }

    override fun getItem(i: Int): Any {
        return itemList[i]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(i: Int, view: View?, groupRoot: ViewGroup?): View {
        var findHolder: ItemViewHolder
        val itemView: View

        if (view == null) {
            val inflater = LayoutInflater.from(mContext)
            val v = inflater.inflate(R.layout.item_associated_controller, null)
            findHolder = ItemViewHolder(v)
            v.tag = findHolder
            itemView = v
        } else {
            findHolder = view.tag as ItemViewHolder
            itemView = view
        }

        findHolder.tvName.text = itemList[i]

        return itemView
    }
}
