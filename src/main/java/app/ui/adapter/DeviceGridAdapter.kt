/*
 * Fills a grid with one cell per device model, showing the model's name and a picture. getView
 * reuses recycled cells through a holder stored in the view tag. It then picks the picture in
 * order of preference: a remote image loaded with Glide when the model has one, otherwise a
 * built-in drawable chosen from the product code. Gateways and hubs are further split by their
 * single default sub-device. The models list is read directly by position, so a change to it shows
 * only after the grid is told to refresh.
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
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import app.text.TextManager

/**
 * models is held by reference, so getCount and getView reflect whatever list it holds at call
 * time.
 */
class DeviceGridAdapter(var context: Context, var models: ArrayList<ProductModel.DeviceModel>) : BaseAdapter() {

    override fun getCount(): Int {
        return models.size
    }

    override fun getItem(position: Int): Any {
        return models[position]
    }

    /**
     * The position doubles as the id, so an item's id changes when the list is reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val gridView: View
        val viewHolder: DeviceViewHolder

        // A new cell is inflated only when the grid has none to recycle; storing the holder as the
        // tag lets a recycled cell skip the findViewById lookups.
        if (convertView == null) {
            gridView = LayoutInflater.from(context).inflate(R.layout.item_gridview_device, null, false);
            viewHolder = DeviceViewHolder(gridView)
            gridView.setTag(viewHolder)
        } else {
            gridView = convertView
            viewHolder = convertView.tag as DeviceViewHolder
        }

        val deviceModel = models[position]
        // This fallback drawable is kept when no later branch picks a more specific picture.
        var imageResId = R.mipmap.img_device_default

        // The raw model string is the default label; the remote-image branch may replace it.
        viewHolder.nameText.text = deviceModel.model
        val addImage = deviceModel.addImage
        // Models with a remote image skip the product-code mapping entirely and return right after
        // the load starts.
        if (!addImage.isNullOrEmpty()) {
            Glide.with(context).checkLoad(addImage).placeholder(R.mipmap.img_device_default).into(viewHolder.iconView)
            // A null code is passed as an empty string; if the lookup throws
            // IllegalArgumentException, the trace is printed and the cell keeps the model name set
            // above.
            try {
                viewHolder.nameText.text = TextManager.getProductText(deviceModel.code ?: "")
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
            return gridView
        }

        val pCode = deviceModel.pCode
       // Gateways and hubs take their picture from the catalog entry for their model code rather
       // than from the pCode alone.
       if (pCode == ProductModel.GATEWAY.pCode || pCode == ProductModel.HUB.pCode) {
           val deviceModel2 = GlobalModelUtils.findModelByModelCode(deviceModel.modelCode)
            // Only a catalog model listing exactly one default sub-device is refined by that
            // sub-device. A model that is not found, or one with zero or several entries, gets the
            // gateway picture. For example, one sub-device with the HWS388WRF_V7 code gives
            // img_hws388wrf_v7, while one with the DEFAULT_SUBDEVICE code leaves
            // img_device_default.
            if (deviceModel2?.defaultSubDevice?.size == 1) {
                val subModelCode = deviceModel2.defaultSubDevice?.get(0)?.modelCode
                if (subModelCode == ProductModel.HWS388WRF.modelCode || subModelCode == ProductModel.HWS388WRF_V7.modelCode) {
                    imageResId = R.mipmap.img_hws388wrf_v7
                } else if (subModelCode == ProductModel.SUBDEVICE_004.modelCode) {
                    imageResId = R.mipmap.img_subdevice_004
                } else if (subModelCode != ProductModel.DEFAULT_SUBDEVICE.modelCode) {
                    imageResId = R.mipmap.img_gateway
                }
            } else {
                imageResId = R.mipmap.img_gateway
            }
            viewHolder.iconView.setImageResource(imageResId)
        } else{
            // Other product codes map to fixed drawables; both sensor 666 versions share one
            // picture, as do both sensor 999 versions.
            when (pCode) {
                ProductModel.CONTROLLER_103.pCode -> {
                    viewHolder.iconView.setImageResource(R.mipmap.img_controller_103)
                    return gridView
                }

                ProductModel.CONTROLLER_203.pCode -> {
                    viewHolder.iconView.setImageResource(R.mipmap.img_controller_203)
                    return gridView
                }

                ProductModel.PUMP_115.pCode -> {
                    viewHolder.iconView.setImageResource(R.mipmap.img_pump_115)
                    return gridView
                }

                ProductModel.WIFI_SOCKET.pCode -> {
                    viewHolder.iconView.setImageResource(R.mipmap.img_wifi_socket)
                    return gridView
                }

                ProductModel.CONTROL_CENTER.pCode -> {
                    viewHolder.iconView.setImageResource(R.mipmap.img_control_center)
                    return gridView
                }

                ProductModel.SENSOR_005.pCode -> {
                    viewHolder.iconView.setImageResource(R.mipmap.img_sensor_005)
                    return gridView
                }

                ProductModel.SENSOR_021.pCode -> {
                    viewHolder.iconView.setImageResource(R.mipmap.img_sensor_021)
                    return gridView
                }

                ProductModel.SENSOR_666.pCode -> {
                    viewHolder.iconView.setImageResource(R.mipmap.img_sensor_666)
                    return gridView
                }

                ProductModel.SENSOR_666_V2.pCode -> {
                    viewHolder.iconView.setImageResource(R.mipmap.img_sensor_666)
                    return gridView
                }

                ProductModel.SENSOR_999.pCode -> {
                    viewHolder.iconView.setImageResource(R.mipmap.img_sensor_999)
                    return gridView
                }

                ProductModel.SENSOR_999_V2.pCode -> {
                    viewHolder.iconView.setImageResource(R.mipmap.img_sensor_999)
                    return gridView
                }

                ProductModel.VIRTUAL_201.pCode -> {
                    viewHolder.iconView.setImageResource(R.mipmap.img_virtual_201)
                    return gridView
                }

                else -> {
                    // Any product code not listed above shows the default drawable.
                    viewHolder.iconView.setImageResource(imageResId)
                }
            }
        }
        return gridView;
    }

    /**
     * Looks up the name and icon views once per inflated cell.
     */
    class DeviceViewHolder(view: View) {
        val nameText: TextView = view.findViewById(R.id.tvDevice)
        val iconView: ImageView = view.findViewById(R.id.ivDevice);
    }
}
