/*
 * Shows each device found during Bluetooth auto-pairing as a list row, wrapping every record in an
 * AutoDeviceItem that pairs it with its current AddStep. Callers move a device forward through the
 * steps with updateItem, which changes the record and step at a position and redraws the list.
 * getView then fills in the icon, name and MAC, chooses a status layout for the step, and sets a
 * row click that reports the position to listener. Rows are recycled through a DeviceHolder kept
 * in the view tag, so getView resets the shared status views before choosing a branch.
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
import com.lorrotor.homgar.bean.BleAutoDeviceBean
import com.lorrotor.homgar.ui.widget.CommonProgress
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import text.StringKey
import app.text.TextManager
import app.ui.onClick
import theme.ThemeColors
import java.util.Locale

/**
 * 自动配对添加页面 设备部分 适配器
 */
class AddAutoMainDeviceAdapter(private val context: Context, list: ArrayList<BleAutoDeviceBean>) : BaseAdapter() {
    /**
     * Built once from the constructor list, with each record wrapped and starting at AddStep.SCAN.
     * Later changes to that list do not reach the adapter.
     */
    val items = ArrayList<AutoDeviceItem>().apply {
        list.forEach {
            add(AutoDeviceItem(it))
        }
    }
    /**
     * Used only for FAIL status text. Other rows get defaultTextColor back on every bind.
     */
    private val errorColor = Color.parseColor("#F53F3F")
    private val defaultTextColor  = context.getColor(R.color.text_color_gray)
    var listener : OnDeviceActionListener? = null
    /**
     * Changes the existing item in place, then redraws every row. position must be a valid index
     * into items, or getItem throws.
     */
    fun updateItem(item: BleAutoDeviceBean, position: Int, @AddStep type: Int) {
        getItem(position).type = type
        getItem(position).deviceInfo = item
        notifyDataSetChanged()
    }
    /**
     * equals and hashCode both use deviceInfo and type, so an item whose step has changed no
     * longer equals a copy taken before the change.
     */
    class AutoDeviceItem(var deviceInfo: BleAutoDeviceBean) {
        var type: Int = AddStep.SCAN
        override fun toString(): String {
            return "DeviceBean(deviceInfo=$deviceInfo, type=${type.addStepName})"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AutoDeviceItem) return false

            if (deviceInfo != other.deviceInfo) return false
            if (type != other.type) return false

            return true
        }

        override fun hashCode(): Int {
            var result = deviceInfo.hashCode()
            // Example: a deviceInfo hash of 10 and a type of 2 give 31 * 10 + 2 = 312.
            result = 31 * result + type
            return result
        }
    }
    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val deviceItem = getItem(position)
        val resultView : View
        val holder : DeviceHolder
        // A new row is inflated without being attached to parent, and its holder is stored in the
        // tag. A recycled row reuses the holder found in its tag.
        if (null == convertView) {
            resultView = LayoutInflater.from(context)
                .inflate(R.layout.item_add_auto_main_device, parent, false)
            holder = DeviceHolder(resultView)
            resultView.tag = holder
        } else {
            holder = convertView.tag as DeviceHolder
            resultView = convertView
        }
        // 设置图片
        var displayName = if (deviceItem.deviceInfo.bleDeviceInfo.pCode != null && deviceItem.deviceInfo.bleDeviceInfo.modCode != null){
            // This branch runs only when both pCode and modCode are present. If no model matches,
            // checkLoad gets a null image and the placeholder stays.
            val model = GlobalModelUtils.findModelByModelCode(deviceItem.deviceInfo.bleDeviceInfo.modCode ?: 0)
            Glide.with(context).checkLoad(model?.realImage).placeholder(R.mipmap.img_device_search_default).into(holder.deviceIcon)
            // 设置设备名称
            var displayName = deviceItem.deviceInfo.bleDeviceInfo.name ?: ""
            // An empty or missing name falls back to displayModel if it has text, then to the
            // model name, and otherwise to "".
            if (displayName == ""){
                displayName = when{
                    (model?.displayModel?.isNotEmpty() == true) -> {
                        model.displayModel.toString()
                    }
                    (model != null) -> {
                        model.model ?: ""
                    }
                    else -> ""
                }
            }
            displayName
        }else{
            // Stops any image load still pending for a recycled row, so the previous device's
            // picture cannot land here.
            Glide.with(context).clear(holder.deviceIcon)
            holder.deviceIcon.setImageResource(R.mipmap.img_device_search_default)
            // Without both codes, only a device whose BLE name is "homgar_ble" gets the gateway
            // label. Every other device gets a blank name.
            if (deviceItem.deviceInfo.bleDeviceInfo.name == "homgar_ble") TextManager.text(StringKey.DEVICE_TYPE_GATEWAY) else ""
        }
        holder.nameText.text = displayName
        // 设置设备Mac
        try {
            // Any exception in this block is ignored, and macText is not set during this bind.
            var macAddr = deviceItem.deviceInfo.bleDeviceInfo.bleDevice.bluetoothDevice.address
            if(deviceItem.deviceInfo.isGateWay){
                // 网关：MAC末字节减2
                val lastNum = (macAddr.substring(macAddr.length -2).toInt(16) -2) and 0xFF
                // Pads a single hex digit with a zero, so 8 becomes "08" and the address keeps its
                // length.
                val lastNumStr = if(lastNum.toString(16).length == 1) "0${lastNum.toString(16)}" else lastNum.toString(16)
                macAddr = (macAddr.substring(0,macAddr.length -2) + lastNumStr).uppercase(Locale.ENGLISH)
            }
            holder.macText.text = macAddr.toString()

        }catch (e: Exception){
        }

        // Recycled rows may still carry the success icon, red text or a tint from an earlier step,
        // so these are cleared before the step is applied.
        holder.addSuccessIcon.visibility = View.GONE
        holder.statusText.setTextColor(defaultTextColor)
        holder.operateButton.clearColorFilter()
        when(deviceItem.type){
            AddStep.SCAN -> {
                holder.addProgress.clearAnimation()
                holder.progressLayout.visibility = View.GONE
                holder.operateButton.visibility = View.VISIBLE
                holder.statusText.text = TextManager.text(StringKey.AUTO_PAIRING_CLICK_ADD)
                holder.operateButton.setImageResource(R.mipmap.image_auto_pairing_add)
                // The click reports the position captured at bind time. During SCAN, a click asks
                // the listener to start adding the device.
                holder.clItem.onClick {
                    listener?.onAddClick(position)
                }
                holder.operateButton.setColorFilter(
                    ThemeColors.getColor(context, 1)
                )
            }
            // The four in-progress steps share one layout. The bar moves from 0.1 to 0.3, 0.5 and
            // 0.7 in step order, and a click during any of them asks to cancel.
            AddStep.CONNECT, AddStep.DISCOVER_GATT, AddStep.READ_DEVICE_INFO, AddStep.SEND_DATA -> {
                holder.statusText.text = TextManager.text(StringKey.AUTO_PAIRING_ADDING)
                holder.operateButton.visibility = View.GONE
                holder.progressLayout.visibility = View.VISIBLE
                when(deviceItem.type){
                    AddStep.CONNECT -> holder.addProgress.setPercent(0.1f)
                    AddStep.DISCOVER_GATT -> holder.addProgress.setPercent(0.3f)
                    AddStep.READ_DEVICE_INFO -> holder.addProgress.setPercent(0.5f)
                    AddStep.SEND_DATA -> holder.addProgress.setPercent(0.7f)
                }
                holder.clItem.onClick {
                    listener?.onCancelClick(position)
                }
            }
            // A successful device shows a check mark and an edit icon, and a click reports
            // onAddSuccess.
            AddStep.SUCCESS -> {
                holder.addProgress.clearAnimation()
                holder.progressLayout.visibility = View.GONE
                holder.operateButton.visibility = View.VISIBLE
                holder.addSuccessIcon.visibility = View.VISIBLE
                holder.statusText.text = TextManager.text(StringKey.AUTO_PARING_ADD_SUC)
                holder.operateButton.setImageResource(R.mipmap.img_pen_edit)
                holder.clItem.onClick {
                    listener?.onAddSuccess(position)
                }
            }
            AddStep.FAIL -> {
                holder.addProgress.clearAnimation()
                holder.progressLayout.visibility = View.GONE
                holder.operateButton.visibility = View.VISIBLE
                holder.statusText.setTextColor(errorColor)
                // Error code 4 shows weak signal and 5 shows timeout. Any other value, null
                // included, shows the generic failure text.
                holder.statusText.text = when(deviceItem.deviceInfo.errorCode){
                    4 -> TextManager.text(StringKey.AUTO_PAIRING_FAIL_WEAK_SIGNAL)
                    5 -> TextManager.text(StringKey.AUTO_PAIRING_ADD_TIMEOUT)
                    else -> TextManager.text(StringKey.AUTO_PAIRING_ADD_FAIL)
                }
                holder.operateButton.setImageResource(R.mipmap.img_fail_attention_gray)
                holder.clItem.onClick {
                    // The raw errorCode goes to the listener along with the position.
                    listener?.onAddError(deviceItem.deviceInfo.errorCode, position)
                }
            }
        }
        return resultView
    }

    override fun getItem(position: Int): AutoDeviceItem {
        return items[position]
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * The id is the position, so ids follow row order rather than the device.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    /**
     * Looks up each child view once per inflated row, so binding does no repeated findViewById
     * calls.
     */
    class DeviceHolder(itemView: View) {
        val clItem: ConstraintLayout = itemView.findViewById(R.id.clItem)
        val deviceIcon: ImageView = itemView.findViewById(R.id.ivItemDevice)
        val addSuccessIcon: ImageView = itemView.findViewById(R.id.ivAddDeviceSuc)
        val nameText: TextView = itemView.findViewById(R.id.tvDeviceName)
        val macText: TextView = itemView.findViewById(R.id.tvDeviceMac)
        val statusText: TextView = itemView.findViewById(R.id.tvDeviceStatus)
        val operateButton: ImageButton = itemView.findViewById(R.id.ivDeviceOperate)
        val addProgress: CommonProgress = itemView.findViewById(R.id.addProgress)
        val progressLayout: RelativeLayout = itemView.findViewById(R.id.rlProgress)
    }
    /**
     * Each callback receives the position that was bound when the row was last drawn.
     */
    interface OnDeviceActionListener {
        fun onAddClick(position: Int)
        fun onCancelClick(position: Int)
        fun onAddSuccess(position: Int)
        fun onAddError(errorCode: Int?, position: Int)
    }
}
