/*
 * Shows a pickable list of main devices, each row with the device name and an icon chosen by model
 * code. Gateway models get a bundled image and standalone models get their catalog image from
 * GlobalModelUtils. Other models load their catalog image too, and when the model lists exactly
 * one default sub-device, the placeholder depends on that sub-device's pcode. Images go through
 * Glide's checkLoad, with the placeholder shown until the load completes. Row views are reused
 * through a holder stored in the view tag.
 */
package app.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide

class SelectDeviceAdapter(
    private val context: Context,
    private val devices: ArrayList<MainDevice>
) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        val holder: DeviceViewHolder
        if (view == null) {
            view = ViewUtilsKt.inflateView(
                context,
                R.layout.item_select_device,
                null,
                false,
                "from(mContext).inflate(R…lect_device, null, false)"
            )
            holder = DeviceViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as DeviceViewHolder
        }
        val device = this.devices[position]
        val dtype = device.modelCode
        if (dtype == ProductModel.GATEWAY_2.modelCode || dtype == ProductModel.GATEWAY_1.modelCode) {
            // Gateway rows use a fixed drawable and start no Glide request.
            holder.deviceIcon.setImageResource(R.mipmap.img_gateway_green)
        } else if (dtype == ProductModel.STANDALONE_DEVICE_1.modelCode || dtype == ProductModel.STANDALONE_DEVICE_2.modelCode) {
            val model = GlobalModelUtils.findModelByModelCode(device.modelCode)
            // With no model found for the code, the default device image is shown.
            if (model != null) {
                Glide.with(context).checkLoad(model.smallImage)
                    .placeholder(R.mipmap.img_device_default)
                    .into(holder.deviceIcon)
            } else {
                // Clearing cancels any request still attached to the recycled view, so an image
                // from an earlier row cannot arrive later and replace the default set on the next
                // line.
                Glide.with(context).clear(holder.deviceIcon)
                holder.deviceIcon.setImageResource(R.mipmap.img_device_default)
            }
        } else {
            val model = GlobalModelUtils.findModelByModelCode(device.modelCode)
            val subDeviceSize = model?.defaultSubDevice?.size
            // Reached for a missing model, a model without defaultSubDevice, or any count other
            // than one. In the first two cases checkLoad is handed a null image reference.
            if (subDeviceSize == null || subDeviceSize != 1) {
                Glide.with(context).checkLoad(model?.smallImage)
                    .placeholder(R.mipmap.img_device_default)
                    .into(holder.deviceIcon)
            } else {
                // Only models listing exactly one default sub-device get here. The sub-device is
                // fetched from Business by the device's mid and 1, and its pcode picks the
                // placeholder.
                val subDevice = Business.getSubDevice(device.mid, 1)
                val subDeviceType = subDevice?.pcode
                val onePressNormalDialRemote = ProductModel.ONE_PRESS_NORMAL_DIAL_REMOTE.pCode
                val onePressNoscreenDialRemote = ProductModel.ONE_PRESS_NOSCREEN_DIAL_REMOTE.pCode
                // Since && binds tighter than ||, this matches a pcode equal to either one-press
                // dial remote code; a null pcode matches neither.
                if (subDeviceType != null && subDeviceType == onePressNormalDialRemote || subDeviceType != null && subDeviceType == onePressNoscreenDialRemote) {
                    val model = GlobalModelUtils.findModelByModelCode(device.modelCode)
                    if (model != null) {
                        Glide.with(context).checkLoad(model.smallImage)
                            .placeholder(R.mipmap.img_hws388wrf_v7_small)
                            .into(holder.deviceIcon)
                    }
                } else {
                    // The watering and warning cases differ only in placeholder: the second
                    // watering type uses its own sub-device image, and the other two use the
                    // default device image.
                    val wateringSubDevice1 = ProductModel.WATERING_SUB_DEVICE_1.pCode
                    val wateringSubDevice2 = ProductModel.WATERING_SUB_DEVICE_2.pCode
                    val warningSubDevice = ProductModel.WARNING_SUB_DEVICE.pCode
                    if (subDeviceType != null && subDeviceType == wateringSubDevice1) {
                        val model = GlobalModelUtils.findModelByModelCode(device.modelCode)
                        if (model != null) {
                            Glide.with(context).checkLoad(model.smallImage)
                                .placeholder(R.mipmap.img_device_default)
                                .into(holder.deviceIcon)
                        }
                    } else if (subDeviceType != null && subDeviceType == wateringSubDevice2) {
                        val model = GlobalModelUtils.findModelByModelCode(device.modelCode)
                        if (model != null) {
                            Glide.with(context).checkLoad(model.smallImage)
                                .placeholder(R.mipmap.img_subdevice_004)
                                .into(holder.deviceIcon)
                        }
                    } else if (subDeviceType != null && subDeviceType == warningSubDevice) {
                        val model = GlobalModelUtils.findModelByModelCode(device.modelCode)
                        if (model != null) {
                            Glide.with(context).checkLoad(model.smallImage)
                                .placeholder(R.mipmap.img_device_default)
                                .into(holder.deviceIcon)
                        }
                    }
                }
            }
        }
        // The name is set on every bind, whichever icon branch ran.
        holder.nameView.text = device.name
        return view
    }

    override fun getCount(): Int {
        return devices.size
    }

    override fun getItem(position: Int): Any {
        // Callers receive Any and cast it back to MainDevice.
        return this.devices[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class DeviceViewHolder(itemView: View) {
        val nameView: TextView = itemView.findViewById(R.id.tvName)
        val deviceIcon: ImageView = itemView.findViewById(R.id.ivDevice)
    }
}
