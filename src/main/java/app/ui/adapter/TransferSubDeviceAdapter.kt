/*
 * Lists sub-devices in a transfer, each row showing a picture, a name and an add-state control
 * driven by the bean's status. The constructor copies the given beans into beanList, which
 * getCount, getItem and getView read. getView loads the model image through Glide, resets shared
 * visual state, then picks a layout by status type and binds a row click that reports the position
 * to the listener. The listener is read only when a click happens, so while it is null clicks do
 * nothing.
 */
package app.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.ui.fragment.device.TransferSubDeviceFragment
import com.lorrotor.homgar.ui.widget.CommonProgress
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import app.dispatch2.EventMsgFactory
import app.ui.ClickBinder
import theme.ThemeColors

class TransferSubDeviceAdapter(
    val context: Context,
    beans: ArrayList<TransferSubDeviceFragment.SubDeviceBean>
) : BaseAdapter() {

    /**
     * A new list holding the same bean references, so later adds or removals in the caller's list
     * leave these rows unchanged; the beans themselves stay shared.
     */
    @JvmField val beanList = ArrayList<TransferSubDeviceFragment.SubDeviceBean>()
    init {
        beans.forEach {
            beanList.add(it)
        }
    }

    override fun getCount(): Int {
        return beanList.size
    }

    override fun getItem(position: Int): Any {
        return beanList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each callback gets the position captured when the row was last bound.
     */
    var listener: OnDeviceActionListener? = null

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val bean = beanList[position]
        val view: View
        val holder: TransferDeviceHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_transfer_sub_device, parent, false)
            holder = TransferDeviceHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as TransferDeviceHolder
        }

        // When no model matches the code, the pending Glide request on this recycled image view is
        // cleared first, so an earlier row's picture cannot finish loading over the default image.
        val deviceModel = GlobalModelUtils.findModelByModelCode(bean.subDevice.modelCode)
        deviceModel?.apply {
            Glide.with(context)
                .checkLoad(realImage)
                .placeholder(R.mipmap.img_device_default)
                .into(holder.deviceImage)
        } ?: run {
            Glide.with(context).clear(holder.deviceImage)
            holder.deviceImage.setImageResource(R.mipmap.img_device_default)
        }

        holder.deviceName.text = bean.subDevice.getDisplayName(1)
        // The success icon is hidden and the button tint reset on every bind because status 5
        // shows the icon and status 6 tints the button red; without this a recycled view would
        // keep them.
        holder.addSuccessIcon.visibility = View.GONE
        val color = ThemeColors.getColor(context, 1)
        holder.operateButton.setColorFilter(color)
        // Branches follow the ordinal of the bean's add status
        when(EventMsgFactory.getStatusType(bean.status)) {
            // Not yet added: the row shows the add icon and a click asks the listener to add.
            0 -> {
                holder.addProgressView.clearAnimation()
                holder.progressLayout.visibility = View.GONE
                holder.operateButton.visibility = View.VISIBLE
                holder.operateButton.setImageResource(R.mipmap.image_auto_pairing_add)
                ClickBinder.clicks(holder.itemLayout) {
                    listener?.onAddClick(position)
                }
            }
            // Types 1 to 4 are in-progress stages: the progress bar replaces the button and its
            // fill grows with the stage, e.g. type 3 sets 0.5. A row click then asks the listener
            // to cancel.
            1,
            2,
            3,
            4 -> {
                holder.operateButton.visibility = View.GONE
                holder.progressLayout.visibility = View.VISIBLE
                when(EventMsgFactory.getStatusType(bean.status)) {
                    1 -> {
                        holder.addProgressView.setPercent(0.1F)
                    }
                    2 -> {
                        holder.addProgressView.setPercent(0.3F)
                    }
                    3 -> {
                        holder.addProgressView.setPercent(0.5F)
                    }
                    4 -> {
                        holder.addProgressView.setPercent(0.7F)
                    }
                }

                ClickBinder.clicks(holder.itemLayout) {
                    listener?.onCancelClick(position)
                }
            }
            // Success binds a click action that does nothing.
            5 -> {
                ClickBinder.clicks(holder.itemLayout) {
                }
                holder.addProgressView.clearAnimation()
                holder.progressLayout.visibility = View.GONE
                holder.operateButton.visibility = View.GONE
                holder.addSuccessIcon.visibility = View.VISIBLE
            }
            6 -> {
                holder.operateButton.setColorFilter(Color.parseColor("#F53F3F"))
                holder.addProgressView.clearAnimation()
                holder.progressLayout.visibility = View.GONE
                holder.operateButton.visibility = View.VISIBLE
                holder.operateButton.setImageResource(R.mipmap.img_fail_attention_gray)

                ClickBinder.clicks(holder.itemLayout) {
                    // The bean's errorMsg is passed along with the position.
                    listener?.onErrorClick(position, bean.errorMsg)
                }
            }
        }
        // A status type outside 0 to 6 matches no branch, leaving progress, button and click as a
        // previous bind set them.
        return view
    }

    interface OnDeviceActionListener {
        fun onAddClick(position: Int)
        fun onCancelClick(position: Int)
        fun onErrorClick(position: Int, info: String)
    }

    /**
     * Caches one row's child views from the item_transfer_sub_device layout inflated in getView.
     */
    class TransferDeviceHolder(view: View) {
        val itemLayout: ConstraintLayout = view.findViewById(R.id.clItem)
        val deviceImage: ImageView = view.findViewById(R.id.ivItemDevice)
        val addSuccessIcon: ImageView = view.findViewById(R.id.ivAddDeviceSuc)
        val deviceName: TextView = view.findViewById(R.id.tvDeviceName)
        val operateButton: ImageButton = view.findViewById(R.id.ivDeviceOperate)
        val addProgressView: CommonProgress = view.findViewById(R.id.addProgress)
        val progressLayout: RelativeLayout = view.findViewById(R.id.rlProgress)
    }
}
