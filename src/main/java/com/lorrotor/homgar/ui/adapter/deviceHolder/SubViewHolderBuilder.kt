/*
 * Builds and binds RecyclerView rows for sub-device panels, choosing a grid or line layout by view
 * type. Each holder's bind looks up the main device by panelId.mid to decide whether the row is
 * offline. It then loads the model image, writes name, status text and signal icon, applies the
 * battery rule in updateStatus and shows alarm icons through updateIcons. The holders are inner
 * classes, so they share the builder's updateLogo, updateIcons and setVisible. Subclasses add
 * device-specific text by overriding updateExtra, which runs only when both devices are online and
 * bat is not 3.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import util.SpanFormatter
import app.dialog.CommonUtils.setTextColorRes
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import text.StringKey
import app.text.TextManager
import app.util.ViewUtils
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.SignalType
import com.lorrotor.homgar.bean.setSignalStrength
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide

/**
 * Open so device-specific builders can override createViewHolder, getLayoutRes's callers and
 * updateIcons while reusing the binding logic below.
 */
open class SubViewHolderBuilder(open val mContext: Context) : SpanFormatter() {

    val context: Context = mContext

    /**
     * javaClass is the runtime class, so a subclass gets its own simple name here, not this base
     * class's.
     */
    val tag: String = javaClass.simpleName

    /**
     * Every field is a non-null property read from a platform call, so each layout used with these
     * holders must contain all six ids or construction throws a NullPointerException.
     */
    open class AlarmHolder(itemView: View) : SpanFormatter.Holder(itemView) {
        val ivSolarCharge: ImageView = itemView.findViewById(R.id.ivSolarCharge)  //太阳能充电
        val ivFreeze: ImageView = itemView.findViewById(R.id.ivFreeze) //冻结保护
        val ivLeaking: ImageView = itemView.findViewById(R.id.ivLeaking) //漏水报警
        val ivWaterShortage: ImageView = itemView.findViewById(R.id.ivWaterShortage) // 缺水
        val ivZoneNotDetected: ImageView = itemView.findViewById(R.id.ivZoneNotDetected) //未检测到阀门
        val ivLowBattery: ImageView = itemView.findViewById(R.id.ivLowBattery) //低电量
    }

    /**
     * Grid-layout holder: status and signal share llOpen, and the sensor, next-plan and switch
     * sections start hidden for subclasses to fill.
     */
    open inner class BaseStatusHolder(val mContext: Context, itemView: View) : AlarmHolder(itemView) {

        val tvPort: TextView = itemView.findViewById(R.id.tvPort)
        val ivDevice: ImageView = itemView.findViewById(R.id.ivDevice) //主图标
        val tvName: TextView = itemView.findViewById(R.id.tvName)

        val llOpen: LinearLayout = itemView.findViewById(R.id.llOpen)  //展示状态和信号
        val tvOpen: TextView = itemView.findViewById(R.id.tvOpen) //开启和 离线
        val llSensor: LinearLayout = itemView.findViewById(R.id.llSensor)
        val llNextPlan: LinearLayout = itemView.findViewById(R.id.llNextPlan)
        val llSwitch: LinearLayout= itemView.findViewById(R.id.llSwitch)
        val ivOnline: ImageView = itemView.findViewById(R.id.ivOnline) //信号图标
        val tvRoom: TextView = itemView.findViewById(R.id.tvRoom)


        val tvImgStatus1: TextView = itemView.findViewById(R.id.tvImgStatus1)
        val tvImgStatus2: TextView = itemView.findViewById(R.id.tvImgStatus2)
        val tvImgStatus3: TextView = itemView.findViewById(R.id.tvImgStatus3)

        val tvNextPlan: TextView = itemView.findViewById(R.id.tvNextPlan)
        val tvNextWork: TextView = itemView.findViewById(R.id.tvNextWork)
        val tvSwitch: TextView = itemView.findViewById(R.id.tvSwitch)
        /**
         * Starts true and is recomputed at the top of every bind; updateStatus reads it, so it
         * must only be called after bind has set it.
         */
        var isOffline = true

        override fun bind(data: DevicePanel, showRoom: Boolean) {
            // A sub-device counts as offline when its main device is missing from
            // Business.deviceList or is not taken on.
            val direct = Business.getMainDevicePanel(Business.deviceList, data.panelId.mid)
            isOffline = (direct == null || !direct.isTakeOn)

            // Auto-sizing text needs API 26 (Android O); on older systems these views keep their
            // fixed text size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                tvSwitch.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                tvNextWork.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                tvNextPlan.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                tvImgStatus1.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                tvImgStatus2.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                tvImgStatus3.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
            }


            val directModel = GlobalModelUtils.findModelByModelCode(data.modelCode)
            // The placeholder is shown while Glide loads the model image into ivDevice.
            Glide.with(mContext).checkLoad(directModel?.realImage)
                .placeholder(R.mipmap.img_device_default)
                .into(ivDevice)
            val dportNumber = ViewUtils.findSubDevice(data, Business, data.panelId.mid)
            tvName.text = data.homeDisplayName

            // A missing sub-device record counts as one port, so no port label; e.g. with
            // portNumber 4 and data.port 2 the label reads the ZONE_PORT text, a space and 2.
            val portNum = dportNumber?.portNumber ?: 1
            if (portNum > 1) {
                tvPort.text = TextManager.getText(StringKey.ZONE_PORT) + " " + data.port
            } else {
                tvPort.text = ""
            }

            // Holders are recycled, so every section is reset on each bind; otherwise a view shown
            // for a previous row would stay visible.
            llSensor.visibility = View.GONE
            llNextPlan.visibility = View.GONE
            llSwitch.visibility = View.GONE
            llOpen.visibility = View.VISIBLE
            // Online needs both the main device and this sub-device taken on; the same flag drives
            // the signal icon and updateIcons.
            if (!isOffline && data.isTakeOn) {
                setTextColorRes(mContext, R.color.color_17181a, tvOpen)
                setTextFromResult(TextManager, StringKey.STATUS_ONLINE, tvOpen)
            } else {
                setTextColorRes(mContext, R.color.color_8d9299, tvOpen)
                setTextFromResult(TextManager, StringKey.STATUS_OFFLINE, tvOpen)
            }
            (updateLogo(!isOffline && data.isTakeOn, data, ivOnline))
            // Runs after the online text is set, so a bat value of 3 overwrites it with the red
            // can-not-work text.
            updateStatus(data)
            // The room label is visible only when showRoom is true, the home has rooms, the room
            // is found and its name is non-empty; INVISIBLE keeps its space in the layout.
            if (showRoom) {
                val home = Business.mHome
                if (home?.rooms != null) {
                    val room = Business.getPanelRoom(data.newId, home.rooms!!)
                    if (room != null) {
                        if (room.roomName.isNullOrEmpty()) {
                            tvRoom.visibility = View.INVISIBLE
                            tvRoom.text = ""
                        } else {
                            tvRoom.visibility = View.VISIBLE
                            tvRoom.text = room.roomName
                        }
                    } else {
                        tvRoom.visibility = View.INVISIBLE
                        tvRoom.text = ""
                    }
                } else {
                    tvRoom.visibility = View.INVISIBLE
                    tvRoom.text = ""
                }
            } else {
                tvRoom.text = ""
                tvRoom.visibility = View.INVISIBLE
            }

            /**
             * mid 为主设备 id
             */
            updateIcons(data, !isOffline && data.isTakeOn, this)
        }

        /**
         * bat 3 wins over every other state: it sets the red text and returns, so updateExtra is
         * skipped even for an online device.
         */
        open fun updateStatus(sub: DevicePanel) {
            if (sub.bat == 3) {
                setTextColorRes(mContext, R.color.color_ff3d32, tvOpen)
                setTextFromResult(TextManager, StringKey.STATUS_CAN_NOT_WORK, tvOpen)
                return
            }
            if (!isOffline && sub.isTakeOn) {
                updateExtra(sub)
            }
        }

        /**
         * Empty hook for subclasses; called only for online devices whose bat is not 3.
         */
        open fun updateExtra(sub: DevicePanel) {
        }
    }

    /**
     * Line-layout holder: status goes to tvOffline, the can-not-work state to tvWarning, and
     * llAbnormal is shown when any alarm icon or room label is shown.
     */
    open inner class BaseTextValueHolder(val mContext: Context, itemView: View) : AlarmHolder(itemView) {
        val ivDevice: ImageView = itemView.findViewById(R.id.ivDevice)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val tvOffline: TextView = itemView.findViewById(R.id.tvOffline)
        val tvRoom: TextView = itemView.findViewById(R.id.tvRoom)

        val llAbnormal: LinearLayout = itemView.findViewById(R.id.llAbnormal)
        val ivStatus: ImageView = itemView.findViewById(R.id.ivStatus)
        val ivOffline: ImageView = itemView.findViewById(R.id.ivOffline)
        val tvWarning: TextView = itemView.findViewById(R.id.tvWarning)
        val llSensor: LinearLayout = itemView.findViewById(R.id.llSensor)
        var isOffline = true

        override fun bind(data: DevicePanel, showRoom: Boolean) {
            val direct = Business.getMainDevicePanel(Business.deviceList, data.panelId.mid)
            isOffline = (direct == null || !direct.isTakeOn)

            val directModel = GlobalModelUtils.findModelByModelCode(data.modelCode)
            Glide.with(mContext).checkLoad(directModel?.realImage)
                .placeholder(R.mipmap.img_device_default)
                .into(ivDevice)

            tvName.text = data.homeDisplayName

            // Resets recycled views before the status logic decides which of tvOffline and
            // tvWarning to show.
            ivStatus.visibility = View.GONE
            tvWarning.visibility = View.GONE
            tvOffline.visibility = View.VISIBLE
            llSensor.visibility = View.GONE
            if (!isOffline && data.isTakeOn) {
                setTextColorRes(mContext, R.color.color_17181a, tvOffline)
                setTextFromResult(TextManager, StringKey.STATUS_ONLINE, tvOffline)
            } else {
                setTextColorRes(mContext, R.color.color_8d9299, tvOffline)
                setTextFromResult(TextManager, StringKey.STATUS_OFFLINE, tvOffline)
            }
            (updateLogo(!isOffline && data.isTakeOn, data, ivOffline))
            // With bat 3 this hides tvOffline and shows tvWarning in its place.
            updateStatus(data)
            // Starts as whether updateIcons showed any alarm icon; the room branch can still set
            // it to true.
            var hasAbnormal = updateIcons(data, !isOffline && data.isTakeOn, this)
            if (showRoom) {
                val home = Business.mHome
                if (home?.rooms != null) {
                    val room = Business.getPanelRoom(data.newId, home.rooms!!)
                    if (room == null) {
                        tvRoom.visibility = View.INVISIBLE
                        tvRoom.text = ""
                    } else {
                        tvRoom.visibility = View.VISIBLE
                        tvRoom.text = room.roomName
                        // A found room turns llAbnormal on even with no alarm icon and even when
                        // roomName is empty.
                        hasAbnormal = true
                    }
                } else {
                    tvRoom.visibility = View.INVISIBLE
                    tvRoom.text = ""
                }
            } else {
                tvRoom.visibility = View.INVISIBLE
                tvRoom.text = ""
            }
            if (hasAbnormal){
                llAbnormal.visibility = View.VISIBLE
            }else{
                llAbnormal.visibility = View.GONE
            }
        }

        open fun updateStatus(sub: DevicePanel) {
            if (sub.bat == 3) {
                tvOffline.visibility = View.GONE
                tvWarning.visibility = View.VISIBLE
                setTextColorRes(mContext, R.color.color_ff3d32, tvWarning)
                setTextFromResult(TextManager, StringKey.STATUS_CAN_NOT_WORK, tvWarning)
                return
            }
            if (!isOffline && sub.isTakeOn) {
                updateExtra(sub)
            }
        }

        open fun updateExtra(sub: DevicePanel) {

        }
    }


    /**
     * viewType 1 gives the grid layout and any other value the line layout; the caller's inflater
     * receives the layout id from getLayoutRes.
     */
    open fun createViewHolder(
        viewType: Int,
        inflater: (Int) -> View
    ): RecyclerView.ViewHolder {
        val itemView = when (viewType) {
            1 -> inflater(getLayoutRes(viewType)) // 宫格布局
            else -> inflater(getLayoutRes(viewType))// 线性布局

        }
        // The holder type must match the layout chosen above, since each holder looks up ids that
        // only its layout is bound to contain.
        return when (viewType) {
            1 -> BaseStatusHolder(context, itemView) // 宫格布局
            else -> BaseTextValueHolder(context, itemView)// 线性布局
        }
    }



    /**
     * Signal type comes from the model's subDeviceType: 1 is RF, 2 and 5 are ARF, 3 is BLE, and
     * anything else, or no model, is ARF. Offline shows a per-type off icon, with ARF using the
     * srf icon; online converts mainRssi before drawing strength.
     */
    fun updateLogo(
        isOnline: Boolean,
        sub: DevicePanel,
        ivSubIcon: ImageView
    ) {
        val model = GlobalModelUtils.findModelByModelCode(sub.modelCode)
        val type = when (model?.subDeviceType) {
            1 -> SignalType.RF
            2, 5 -> SignalType.ARF
            3 -> SignalType.BLE
            else -> SignalType.ARF
        }
        if (!isOnline) {
            when (type) {
                SignalType.RF -> ivSubIcon.setImageResource(R.mipmap.img_subdevice_off)
                SignalType.BLE -> ivSubIcon.setImageResource(R.mipmap.img_subdevice_ble_off)
                else -> {
                    ivSubIcon.setImageResource(R.mipmap.img_srf_device_off)
                }
            }
        } else {
            var rssi = sub.mainRssi
            // Only readings above 20 are converted; null or 20 and below go to setSignalStrength
            // unchanged. Ranges share end points and when takes the first match, so 185 uses 0.37.
            // E.g. 200 gives (int)(74.0 - 128) = -54, and 100 gives ((9/1000 + 0.4) * 100 - 128) =
            // -87.1, truncated to -87. 255 and values above 255 give -33.
            if (rssi != null && rssi > 20){
                rssi = when (rssi) {
                    255 -> -33
                    in 185..255 -> (rssi * 0.37 - 128).toInt()
                    in 146..185 -> (rssi * 0.38 - 128).toInt()
                    in 124..146 -> (rssi * 0.39 - 128).toInt()
                    in 109..124 -> (rssi * 0.4 - 128).toInt()
                    in 21..109 -> (((109 - rssi) / 1000.0 + 0.4) * rssi - 128).toInt()
                    else -> -33
                }
            }

            ivSubIcon.setSignalStrength(rssi,type)
        }
    }
    /**
     * Shows the icon and returns true, or hides it and passes parentVisible through, so chained
     * calls accumulate whether any icon is shown.
     */
    fun setVisible(img: ImageView, showVisible: Boolean, parentVisible: Boolean): Boolean {
        return when {
            showVisible -> {
                img.visibility = View.VISIBLE
                true
            }
            else -> {
                img.visibility = View.GONE
                parentVisible
            }
        }
    }

    //main_valve 就表示主阀
    open fun updateIcons(sub: DevicePanel, isOnline: Boolean, holder: AlarmHolder): Boolean {
        var result = false

        // May be null; the mainValve read below then falls back to false.
        val portNum = ViewUtils.findSubDevice(sub, Business, sub.panelId.mid)

        // 低
        result = setVisible(holder.ivLowBattery, (sub.bat == 3) || (isOnline && sub.bat == 2), result)
        // Shown for bat 3 whether online or not, and for bat 2 only when online; the no-battery
        // image set here is replaced below by the low-battery image for online bat 2.
        holder.ivLowBattery.setImageResource(R.mipmap.img_no_battery)
        // When mainValve is true, the last entry of the zone list is ignored below.
        val isValve = portNum?.mainValve ?: false
        // The icon shows if any considered entry is false; e.g. [true, false] stays hidden for a
        // main valve because the last entry is skipped, but shows otherwise. An empty list never
        // shows it.
        val list = sub.is406ZoneNotDetected()
        //未检测到阀门
        result = setVisible(holder.ivZoneNotDetected, list.withIndex().any { (index, b) ->
            if (isValve) { //主表关阀
                index != list.lastIndex && !b
            } else {
                !b
            }
        }, result)


        if (isOnline && sub.bat == 2) {
            holder.ivLowBattery.setImageResource(R.mipmap.img_low_battery)
        }



        //太阳能充电
        result = setVisible(holder.ivSolarCharge, isOnline && sub.chargeStatus > 0, result)

        // True when any of the low-battery, zone-not-detected or solar-charge icons is visible;
        // solar shows only when online with chargeStatus above 0.
        return result
    }




    /** The same as createViewHolder, under the name the panel adapter calls for some builders. */
    fun createHolder(viewType: Int, inflater: (Int) -> View): RecyclerView.ViewHolder =
        createViewHolder(viewType, inflater)

    /** The same as getLayoutRes, under the name the device builders call. */
    fun getLayoutId(viewType: Int): Int = getLayoutRes(viewType)

    /**
     * Must agree with createViewHolder: 1 maps to the grid layout and every other value to the
     * line layout.
     */
    fun getLayoutRes(viewType: Int): Int {
        return when (viewType) {
            1 -> R.layout.item_device_grid_common
            else -> R.layout.item_device_line_common
        }
    }
}
