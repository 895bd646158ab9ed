/*
 * Shows one row per MainDevice with its name and a product image. The image comes from the model
 * GlobalModelUtils finds for the device's modelCode and is loaded through Glide, with the default
 * device picture as placeholder. Rows recycle through a DeviceViewHolder kept in the view tag.
 */
package app.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide

/**
 * The device list is kept by reference, so callers that change it must call notifyDataSetChanged
 * themselves.
 */
class MainDeviceAdapter(private val context: Context, private val devices: ArrayList<MainDevice>) : BaseAdapter() {
    override fun getCount(): Int = devices.size

    override fun getItem(position: Int): Any = devices[position]

    override fun getItemId(position: Int): Long = position.toLong()

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: DeviceViewHolder
        val view: View

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_main_device, null, false)
            holder = DeviceViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as DeviceViewHolder
        }

        val maineDevice = devices[position]
        holder.nameView.text = maineDevice.name
        val model = GlobalModelUtils.findModelByModelCode(maineDevice.modelCode)
        if (model != null) {
            Glide.with(context).checkLoad(model.realImage)
                .placeholder(R.mipmap.img_device_default)
                .into(holder.iconView)
        } else {
            // Clearing cancels any Glide request still bound to this recycled ImageView, so a late
            // image for the row's previous device cannot replace the default set next.
            Glide.with(context).clear(holder.iconView)
            holder.iconView.setImageResource(R.mipmap.img_device_default)
        }

        return view
    }

    class DeviceViewHolder(view: View) {
        val nameView: TextView = view.findViewById(R.id.tvDevice)
        val iconView: ImageView = view.findViewById(R.id.ivDevice)
    }

}
