/*
 * A list adapter that shows control center sub panels, one row each, with the position number, the
 * panel's display name and a product picture. Each row view is inflated once and then reused: a
 * ViewHolder caches the child views in the view's tag, and later calls read them back from there.
 * The picture depends on the panel: a pCode-specific image is used only when GlobalModelUtils
 * reports the panel's model code as a hub model, and every other case gets the unknown-device
 * image.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.ControlCenterSubPanel
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.utils.GlobalModelUtils

/**
 * The panels list is read on every count, item and view call, so the rows always reflect its
 * current contents.
 */
class ControlCenterAdapter(
    val context: Context,
    var panels: ArrayList<ControlCenterSubPanel>
) : BaseAdapter() {

    override fun getCount(): Int {
        return panels.size
    }

    override fun getItem(position: Int): Any {
        return panels[position]
    }

    /**
     * The id is the row index, so it does not follow a panel if the list is reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        val returnView: View
        if (convertView == null) {
            // With a null parent, the root's layout_* attributes from the XML are not applied.
            returnView = LayoutInflater.from(context).inflate(R.layout.item_control_center, null, false)
            holder = ViewHolder(returnView)
            returnView.tag = holder
        } else {
            returnView = convertView
            // This cast relies on every recycled view having been created by the branch above,
            // which sets the tag.
            holder = convertView.tag as ViewHolder
        }
        val sub = panels[position]
        holder.positionText.text = sub.position.toString()
        // A missing panel sets the text to null, which clears any name left on a reused row.
        holder.nameText.text = sub.panel?.getDisplayName(true)
        // A missing panel falls back to model code 0 before the hub check.
        val modelCode = sub.panel?.modelCode ?: 0
        if (GlobalModelUtils.isHubModel(modelCode)) {
            // Every branch sets an image, so a reused row never keeps the previous panel's
            // picture.
            when (sub.panel?.pCode) {
                ProductModel.CONTROLLER_103.pCode -> {
                    holder.productImage.setImageResource(R.mipmap.img_controller_103)
                }

                ProductModel.CONTROLLER_203.pCode -> {
                    holder.productImage.setImageResource(R.mipmap.img_controller_203)
                }

                ProductModel.PUMP_115.pCode -> {
                    holder.productImage.setImageResource(R.mipmap.img_pump_115)
                }

                ProductModel.SENSOR_005.pCode -> {
                    holder.productImage.setImageResource(R.mipmap.img_sensor_005)
                }

                ProductModel.SENSOR_008.pCode -> {
                    holder.productImage.setImageResource(R.mipmap.img_sensor_008)
                }

                ProductModel.SENSOR_012.pCode -> {
                    holder.productImage.setImageResource(R.mipmap.img_sensor_012)
                }

                ProductModel.SENSOR_021.pCode -> {
                    holder.productImage.setImageResource(R.mipmap.img_sensor_021)
                }

                ProductModel.SENSOR_666.pCode -> {
                    holder.productImage.setImageResource(R.mipmap.img_sensor_666)
                }

                // Both pCodes for the 666 sensor show the same picture.
                ProductModel.SENSOR_666_ALT.pCode -> {
                    holder.productImage.setImageResource(R.mipmap.img_sensor_666)
                }

                ProductModel.SENSOR_999.pCode -> {
                    holder.productImage.setImageResource(R.mipmap.img_sensor_999)
                }

                // Both pCodes for the 999 sensor share one picture, like the 666 pair.
                ProductModel.SENSOR_999_ALT.pCode -> {
                    holder.productImage.setImageResource(R.mipmap.img_sensor_999)
                }

                else -> {
                    holder.productImage.setImageResource(R.mipmap.img_unknown_device)
                }
            }
        } else {
            holder.productImage.setImageResource(R.mipmap.img_unknown_device)
        }
        return returnView
    }

    /**
     * Looks up the three child views once per inflated row.
     */
    class ViewHolder(view: View) {
        val positionText: TextView = view.findViewById(R.id.tvPosition)
        val productImage: ImageView = view.findViewById(R.id.ivProduct)
        val nameText: TextView = view.findViewById(R.id.tvName)
    }
}
