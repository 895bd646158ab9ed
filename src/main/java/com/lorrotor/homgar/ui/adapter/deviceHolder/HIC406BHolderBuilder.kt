/*
 * Reuses the HTV103FRFHolderBuilder row types for this model. View type 1 gets PlanHolder, and any
 * other type gets the inherited WaterUsageHolder. The next plan time comes from the sub-device's
 * get406NextPlan, and checkTiDevice does nothing.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.DevicePanel
import app.util.ViewUtils.findSubDevice

class HIC406BHolderBuilder(mContext: Context) : HTV103FRFHolderBuilder(mContext) {

  override fun createViewHolder(viewType: Int, inflate: (Int) -> View): RecyclerView.ViewHolder {
    return if (viewType == 1) {
      PlanHolder(context, inflate(getLayoutRes(viewType)))
    } else {
      return WaterUsageHolder(context, inflate(getLayoutRes(viewType)))
    }
  }

  /**
   * This reuses the parent's next-plan binding but blanks tvPort afterwards.
   */
  inner class PlanHolder(mContext: Context, view: View) :
    HTV103FRFHolderBuilder.NextPlanHolder(mContext, view) {
    override fun bind(panel: DevicePanel, online: Boolean) {
      super.bind(panel, online)
      tvPort.text = ""
    }
  }

  override fun getNextPlanTime(mPanel: DevicePanel): String? {
    val d = findSubDevice(mPanel, Business, mPanel.panelId.mid)
    // Returns null when no sub-device matches the panel's mid.
    return d?.get406NextPlan()
  }

  override fun checkTiDevice(mPanel: DevicePanel) {
    // 不需要父类的处理
  }


}
