package common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import theme.ThemeColors
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import com.lorrotor.homgar.R
import com.lorrotor.homgar.smartConfig.bean.FoundDevice
import com.lorrotor.homgar.utils.GlobalModelUtils
import java.util.ArrayList
import java.util.Locale

/**
 * The gateways a smart-config search found, one row each: the model's display name (or the name
 * the device announced) and the last six digits of its Wi-Fi MAC; a tap reports the row to
 * [listener]. The list is the caller's own, so the caller adds to it and notifies.
 */
class DeviceAdapter(private val context: Context, private val devices: ArrayList<FoundDevice>) :
    RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {

    var listener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.tvName)
        val chevronView: ImageView = view.findViewById(R.id.ivChevron)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder =
        DeviceViewHolder(LayoutInflater.from(context).inflate(R.layout.item_found_device, parent, false))

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val device = devices[position]
        val mac = (if (device.wifiMac.isNotEmpty()) device.wifiMac else device.bleMac)
            .replace(":", "").lowercase(Locale.ENGLISH)
        val suffix = if (mac.length == 12) "-(" + mac.substring(6, 12) + ")" else ""
        val model = GlobalModelUtils.findModelByModelName(device.name)
        val name = model?.displayModel?.takeIf { it.isNotEmpty() } ?: device.name
        holder.nameView.text = name + suffix
        holder.chevronView.colorFilter = PorterDuffColorFilter(ThemeColors.getColor(context, 1), PorterDuff.Mode.SRC_IN)
        holder.itemView.setOnClickListener { listener?.onItemClick(holder.adapterPosition) }
    }

    override fun getItemCount(): Int = devices.size
}
