package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.utils.GlobalModelUtils

/**
 * The weather sensors that VD201LinkFragment offers to link as modules. With isLink each row
 * carries a check box, and checkedStates holds the choice by the sensor's addr.
 */
class LinkDeviceAdapter(
    private val context: Context,
    val subDevices: ArrayList<SubDevice>,
    private val isLink: Boolean
) : BaseAdapter() {

    val checkedStates = HashMap<Int, Boolean>()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_link_device, parent, false)
        val device = subDevices[position]
        val model = GlobalModelUtils.findModelByModelCode(device.modelCode)
        Glide.with(context).checkLoad(model?.smallImage)
            .placeholder(R.mipmap.img_device_default)
            .into(view.findViewById<ImageView>(R.id.ivDevice))
        view.findViewById<TextView>(R.id.tvName).text = device.displayName
        val checkBox = view.findViewById<CheckBox>(R.id.cbSelect)
        checkBox.visibility = if (isLink) View.VISIBLE else View.GONE
        // A recycled row must not report its old sensor's change while it is rebound.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = checkedStates[device.addr] == true
        checkBox.setOnCheckedChangeListener { _, checked -> checkedStates[device.addr] = checked }
        return view
    }

    override fun getCount(): Int = subDevices.size

    override fun getItem(position: Int): Any = subDevices[position]

    override fun getItemId(position: Int): Long = position.toLong()
}
