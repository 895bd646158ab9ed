/*
 * Creates and fills the RecyclerView holders that show device panels, either as a list row or as a
 * grid cell. A viewType of 1 picks the grid layout and GridDeviceHolder, and any other value picks
 * the line layout and LineDeviceHolder. Both holders are inner classes, so their bind methods call
 * back into the builder for bindSignalLogo, isHcs596WBBuilder and updateBattery, which subclasses
 * can override. Each bind resets recycled views and loads the model image. It then writes the
 * online or offline text, runs updateStatus, which calls the onBindExtra hook only for online
 * devices whose bat is not 3, and resolves the room name from Business.mHome.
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
import colors.TextColorUtils
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.SignalType
import com.lorrotor.homgar.bean.setSignalStrength
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import text.StringKey
import app.text.TextManager
import texts.TextSetter

open class MainViewHolderBuilder(open val mContext: Context) : SpanFormatter() {

    /**
     * Gives read access to mContext under a plain name; it returns the same object, not a copy.
     */
    val context: Context get() = mContext

    /**
     * Uses the runtime class, so a subclass builder reports its own simple name rather than
     * MainViewHolderBuilder.
     */
    val tag: String = javaClass.simpleName

    /** The same as getLayoutRes, under the name the device builders call. */
    fun getLayoutId(viewType: Int): Int = getLayoutRes(viewType)

    /**
     * Only 1 selects the grid layout; 0, 2 or any other value falls through to the line layout.
     */
    fun getLayoutRes(viewType: Int): Int = when(viewType) {
        1 -> { R.layout.item_device_grid_common }
        else -> R.layout.item_device_line_common
    }

    /**
     * An offline device always gets the fixed off image; an online one shows a Wi-Fi strength
     * derived from panel.mainRssi.
     */
    open fun bindSignalLogo(isTakeOn: Boolean, panel: DevicePanel, ivLogo: ImageView) {
        if (!isTakeOn) {
            ivLogo.setImageResource(R.mipmap.img_device_off)
        } else {
            ivLogo.setSignalStrength(panel.mainRssi, SignalType.WIFI)
        }
    }

    /**
     * Type check on the builder itself, so it is true for HCS596WBHolderBuilder and any subclass
     * of it; holders use it to hide their status image.
     */
    open fun isHcs596WBBuilder(): Boolean = this is HCS596WBHolderBuilder

    /**
     * Returns true when the low battery icon or the solar charge icon ends up visible. For
     * example, bat 3 while offline shows the icon with the no-battery image and returns true,
     * while bat 2 while offline hides it.
     */
    open fun updateBattery(
        panel: DevicePanel,
        isTakeOn: Boolean,
        holder: PanelStatusHolder
    ): Boolean {
        var abnormal = false
        // bat 3: battery exhausted, bat 2: battery low
        abnormal = setVisibleIf(
            holder.lowBatteryIcon,
            panel.bat == 3
                    || isTakeOn && panel.bat == 2,
            abnormal
        )
        // Set on every bind because holders are recycled. Otherwise a row that earlier showed the
        // low-battery image would keep it after its device runs out.
        holder.lowBatteryIcon.setImageResource(R.mipmap.img_no_battery)
        if (isTakeOn && panel.bat == 2)
            holder.lowBatteryIcon.setImageResource(R.mipmap.img_low_battery)

        // Passing abnormal through makes the result true if either icon is shown, not only the
        // solar one.
        return setVisibleIf(
            holder.solarChargeIcon,
            isTakeOn && panel.chargeStatus > 0,
            abnormal
        )
    }

    /**
     * A true b sets the flag; a false b returns abnormal unchanged, so a flag already set is never
     * cleared by a later icon.
     */
    fun setVisibleIf(img: ImageView, b: Boolean, abnormal: Boolean): Boolean {
        var b1 = abnormal
        if (b) {
            img.visibility = View.VISIBLE
            b1 = true
        } else img.visibility = View.GONE
        return b1
    }

    /**
     * The caller's view function inflates the layout id it is given, so holder and layout always
     * come from the same viewType.
     */
    open fun createViewHolder(viewType: Int, view: (Int) -> View): RecyclerView.ViewHolder {
        return when(viewType) {
            1 -> GridDeviceHolder(mContext, view(getLayoutRes(viewType)))
            else -> LineDeviceHolder(mContext, view(getLayoutRes(viewType)))
        }
    }
    
    /**
     * Declares its own mContext, which hides the builder's within this class, though both come
     * from the same builder in createViewHolder.
     */
    open inner class LineDeviceHolder(open val mContext: Context, view: View): PanelStatusHolder(view) {
        val deviceImage: ImageView = view.findViewById(R.id.ivDevice)
        val nameText: TextView = view.findViewById(R.id.tvName)
        val offlineText: TextView = view.findViewById(R.id.tvOffline)
        val roomText: TextView = view.findViewById(R.id.tvRoom)

        val abnormalLayout: LinearLayout = view.findViewById(R.id.llAbnormal)

        val statusImage: ImageView = view.findViewById(R.id.ivStatus)
        val offlineImage: ImageView = view.findViewById(R.id.ivOffline)
        val secondOnlineImage: ImageView = view.findViewById(R.id.ivSecondOnline)

        val warningText: TextView = view.findViewById(R.id.tvWarning)
        val sensorLayout: LinearLayout = view.findViewById(R.id.llSensor)

        override fun bind(panel: DevicePanel, withRoom: Boolean) {
            val deviceModel = GlobalModelUtils.findModelByModelCode(panel.modelCode)
            Glide.with(mContext)
                .checkLoad(deviceModel?.realImage)
                .placeholder(R.mipmap.img_device_default)
                .into(deviceImage)
            nameText.text = panel.getDisplayName(false)

            // These defaults undo whatever a recycled row last showed; updateStatus and
            // onBindExtra may then change them again.
            offlineText.visibility = View.VISIBLE
            warningText.visibility = View.GONE
            sensorLayout.visibility = View.GONE
            secondOnlineImage.visibility = View.GONE

            if (!panel.isTakeOn) {
                TextColorUtils.setTextColorRes(mContext, R.color.color_8d9299, offlineText)
                TextSetter.setTextFromResult(TextManager.instance, StringKey.STATUS_OFFLINE, offlineText)
            } else {
                TextColorUtils.setTextColorRes(mContext, R.color.color_17181a, offlineText)
                TextSetter.setTextFromResult(TextManager.instance, StringKey.STATUS_ONLINE, offlineText)
            }
            bindSignalLogo(panel.isTakeOn, panel, offlineImage)

            // Status image visibility follows the builder type, and its enabled state tracks
            // whether the device is online.
            if (isHcs596WBBuilder()) statusImage.visibility = View.GONE
            else {
                statusImage.visibility = View.VISIBLE
                statusImage.isEnabled = panel.isTakeOn
            }

            // Runs after the online or offline text is written, so for bat 3 the cannot-work
            // warning replaces that text.
            updateStatus(panel)

            var abnormal = false
            // Starts the abnormal flag from the battery and solar icons; a found room below can
            // also set it.
            abnormal = updateBattery(panel, panel.isTakeOn, this)


            if (withRoom) {
                val home = Business.mHome
                val rooms = home?.rooms
                if (rooms != null) {
                    val room = Business.getPanelRoom(panel.newId, rooms)
                    if (room != null) {
                        // A resolved room also forces abnormalLayout visible, even when no battery
                        // icon is shown.
                        abnormal = true
                        roomText.visibility = View.VISIBLE
                        roomText.text = room.roomName
                    } else {
                        // INVISIBLE keeps the room view's space, so rows without a room keep the
                        // same height.
                        roomText.visibility = View.INVISIBLE
                        roomText.text = ""
                    }
                } else {
                    roomText.visibility = View.INVISIBLE
                    roomText.text = ""
                }
            } else {
                roomText.visibility = View.INVISIBLE
                roomText.text = ""
            }
            // The whole abnormal row is hidden only when no icon and no room were set.
            if (abnormal) abnormalLayout.visibility = View.VISIBLE
            else abnormalLayout.visibility = View.GONE
        }

        /**
         * bat 3 takes priority whether or not the device is online: the offline text is hidden and
         * a red warning is shown instead. An offline device with any other bat value gets nothing
         * further.
         */
        open fun updateStatus(panel: DevicePanel) {
            if (panel.bat != 3) {
                if (!panel.isTakeOn) {

                } else {
                    onBindExtra(panel)
                }
            } else {
                offlineText.visibility = View.GONE
                warningText.visibility = View.VISIBLE

                TextColorUtils.setTextColorRes(mContext, R.color.color_ff3d32, warningText)
                TextSetter.setTextFromResult(TextManager.instance, StringKey.STATUS_CAN_NOT_WORK, warningText)
            }
        }

        /**
         * No-op hook, reached only for online devices whose bat is not 3; subclasses override it
         * to fill sensor or warning views.
         */
        open fun onBindExtra(panel: DevicePanel) = Unit
    }

    /**
     * Grid counterpart of LineDeviceHolder. It shows state in openText and has no abnormal layout,
     * so the result of updateBattery is not used here.
     */
    open inner class GridDeviceHolder(
        open val mContext: Context,
        view: View
    ): PanelStatusHolder(view) {
        val portText: TextView = view.findViewById(R.id.tvPort)

        val deviceImage: ImageView = view.findViewById(R.id.ivDevice)
        val nameText: TextView = view.findViewById(R.id.tvName)
        val openLayout: LinearLayout = view.findViewById(R.id.llOpen)

        val openText: TextView = view.findViewById(R.id.tvOpen)
        val sensorLayout: LinearLayout = view.findViewById(R.id.llSensor)
        val nextPlanLayout: LinearLayout = view.findViewById(R.id.llNextPlan)
        val switchLayout: LinearLayout = view.findViewById(R.id.llSwitch)

        val onlineImage: ImageView = view.findViewById(R.id.ivOnline)
        val mainOnlineImage: ImageView = view.findViewById(R.id.ivMainOnline)
        val secondOnlineImage: ImageView = view.findViewById(R.id.ivSecondOnline)
        val roomText: TextView = view.findViewById(R.id.tvRoom)
        val imgStatus1Text: TextView = view.findViewById(R.id.tvImgStatus1)
        val imgStatus2Text: TextView = view.findViewById(R.id.tvImgStatus2)
        val imgStatus3Text: TextView = view.findViewById(R.id.tvImgStatus3)
        val nextPlanText: TextView = view.findViewById(R.id.tvNextPlan)
        val nextWorkText: TextView = view.findViewById(R.id.tvNextWork)
        val switchText: TextView = view.findViewById(R.id.tvSwitch)

        override fun bind(panel: DevicePanel, withRoom: Boolean) {
            val deviceModel = GlobalModelUtils.findModelByModelCode(panel.modelCode)
            Glide.with(mContext)
                .checkLoad(deviceModel?.realImage)
                .placeholder(R.mipmap.img_device_default)
                .into(deviceImage)

            // Uniform auto-sizing lets long status strings shrink to fit the fixed cell; the call
            // is guarded because that API starts at Android O.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                switchText.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                nextWorkText.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                nextPlanText.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                imgStatus1Text.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                imgStatus2Text.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                imgStatus3Text.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
            }

            nameText.text = panel.getDisplayName(false)

            // Resets views from a recycled cell; openLayout is made visible because every grid
            // cell shows its online state.
            portText.text = ""
            sensorLayout.visibility = View.GONE
            nextPlanLayout.visibility = View.GONE
            switchLayout.visibility = View.GONE
            openLayout.visibility = View.VISIBLE
            secondOnlineImage.visibility = View.GONE
            if (!panel.isTakeOn) {
                TextColorUtils.setTextColorRes(mContext, R.color.color_8d9299, openText)
                TextSetter.setTextFromResult(TextManager.instance, StringKey.STATUS_OFFLINE, openText)
            } else {
                TextColorUtils.setTextColorRes(mContext, R.color.color_17181a, openText)
                TextSetter.setTextFromResult(TextManager.instance, StringKey.STATUS_ONLINE, openText)
            }
            bindSignalLogo(panel.isTakeOn, panel, onlineImage)

            if (isHcs596WBBuilder()) mainOnlineImage.visibility = View.GONE
            else {
                mainOnlineImage.visibility = View.VISIBLE
                mainOnlineImage.isEnabled = panel.isTakeOn
            }

            updateStatus(panel)

            if (withRoom) {
                val home = Business.mHome
                val rooms = home?.rooms
                if (rooms != null) {
                    val room = Business.getPanelRoom(panel.newId, rooms)
                    // Unlike the line holder, a room with a null or empty name is treated the same
                    // as no room.
                    if (room != null && !room.roomName.isNullOrEmpty()) {
                        roomText.visibility = View.VISIBLE
                        roomText.text = room.roomName
                    } else {
                        roomText.visibility = View.INVISIBLE
                        roomText.text = ""
                    }
                } else {
                    roomText.visibility = View.INVISIBLE
                    roomText.text = ""
                }
            } else {
                // In this branch the room text is hidden but not cleared, so a recycled cell keeps
                // its old string while invisible.
                roomText.visibility = View.INVISIBLE
            }
            // Runs last, after the room is resolved; its abnormal result is dropped because the
            // grid has no abnormal layout to show.
            updateBattery(panel, panel.isTakeOn, this)
        }

        open fun updateStatus(panel: DevicePanel) {
            if (panel.bat != 3) {
                if (!panel.isTakeOn) {

                } else {
                    onBindExtra(panel)
                }
            } else {
                // The grid has no separate warning view, so for bat 3 the red cannot-work text
                // overwrites the online or offline text in openText.
                TextColorUtils.setTextColorRes(mContext, R.color.color_ff3d32, openText)
                TextSetter.setTextFromResult(TextManager.instance, StringKey.STATUS_CAN_NOT_WORK, openText)
            }
        }

        /**
         * Same hook as in the line holder: it is called only for online devices whose bat is not
         * 3, and does nothing by default.
         */
        open fun onBindExtra(panel: DevicePanel) = Unit
    }

    /**
     * Status icons that both holders share, so updateBattery can work with either one. All ids are
     * looked up in the constructor into non-null properties, so a layout that lacks one of them
     * fails when the holder is created.
     */
    open class PanelStatusHolder(view: View): SpanFormatter.Holder(view) {

        val solarChargeIcon: ImageView = view.findViewById(R.id.ivSolarCharge)

        val freezeIcon: ImageView = view.findViewById(R.id.ivFreeze)

        val leakingIcon: ImageView = view.findViewById(R.id.ivLeaking)

        val waterShortageIcon: ImageView = view.findViewById(R.id.ivWaterShortage)

        val zoneNotDetectedIcon: ImageView = view.findViewById(R.id.ivZoneNotDetected)

        val lowBatteryIcon: ImageView = view.findViewById(R.id.ivLowBattery)
    }
}
