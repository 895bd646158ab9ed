/*
 * Builds the same panel holders as HTV124LTHolderBuilder, but with WiFi signal icons and a
 * charge-source icon added after each bind. Both holder subclasses run the base bind first and
 * then replace solarChargeIcon's image based on chargeStatus.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.SignalType
import com.lorrotor.homgar.bean.setSignalStrength

class HTV143WRFEHolderBuilder(mContext: Context): HTV124LTHolderBuilder(mContext) {

    override fun createViewHolder(viewType: Int, inflateView: (Int) -> View): RecyclerView.ViewHolder {
        // Same viewType split as the parent, but it creates the subclasses that add the charge
        // icon.
        return if (viewType == 1) WrfeNextPlanHolder(context, inflateView(getLayoutRes(viewType))) else WrfeTextValueHolder(context, inflateView(getLayoutRes(viewType)))
    }

    override fun bindSignalLogo(isTakeOn: Boolean, item: DevicePanel, ivLogo: ImageView) {
        // An off device shows the generic off image, and an active one maps mainRssi to a WiFi
        // signal icon.
        if(!isTakeOn) {
            ivLogo.setImageResource(R.mipmap.img_device_off)
        } else {
            ivLogo.setSignalStrength(item.mainRssi, SignalType.WIFI)
        }
    }

    override fun loadNextPlanTime(item: DevicePanel): String? {
        return Business.getMainDevice(item.panelId.mid)?.getNextPlanTime(1)
    }

    override fun onPanelBound(panel: DevicePanel) {

    }

    inner class WrfeNextPlanHolder(mContext: Context, view: View): NextPlanHolder(mContext, view) {
        override fun bind(item: DevicePanel, isTakeOn: Boolean) {
            super.bind(item, isTakeOn)
            // The check uses the panel's own isTakeOn rather than the parameter. A chargeStatus of
            // 1 shows the USB-C icon and any other positive value shows the solar icon, while 0 or
            // below keeps whatever the base bind set.
            if (item.isTakeOn) {
                if (item.chargeStatus == 1) {
                    solarChargeIcon.setImageResource(R.mipmap.img_status_typec)
                } else if (item.chargeStatus > 0) {
                    solarChargeIcon.setImageResource(R.mipmap.img_status_solar)
                }
            }
        }
    }

    inner class WrfeTextValueHolder(mContext: Context, view: View): TextValueHolder(mContext, view) {
        override fun bind(item: DevicePanel, isTakeOn: Boolean) {
            super.bind(item, isTakeOn)
            // Same charge-icon rule as WrfeNextPlanHolder: status 1 gives USB-C, other positive
            // values give solar, and 0 or below is left unchanged.
            if (item.isTakeOn) {
                if (item.chargeStatus == 1) {
                    solarChargeIcon.setImageResource(R.mipmap.img_status_typec)
                } else if (item.chargeStatus > 0) {
                    solarChargeIcon.setImageResource(R.mipmap.img_status_solar)
                }
            }
        }
    }
}
