/*
 * Chooses where a plan row click navigates. When a main device exists for the plan's MID, the
 * sub-device's pcode and its model's panelId select one of two screens:
 * BleControllerPortPlanFragment inside DeviceActivity, or RnActivity on the PlanList route. Both
 * fragment paths send MID, addr, port and iot_id taken from the plan. The RnActivity path instead
 * sends an id from getRnId, plus port and pCode.
 */
package app.ui.adapter

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.PlanBeanNew
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.ui.activity.DeviceActivity
import com.lorrotor.homgar.ui.activity.RnActivity
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleControllerPortPlanFragment
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity

class PlanOpenClickAction(
    private val item: Any,
    private val device: SubDevice?,
    private val adapter: PlanListAdapter
) : (View) -> Unit {
    override fun invoke(view: View) {
        // The click does nothing unless Business.getMainDevice returns a device for the plan's
        // MID.
        Business.getMainDevice((item as PlanBeanNew).MID) ?: return

        // A null device, or a pcode other than these seven, skips the panel check and goes
        // straight to the fragment in the final else branch.
        if (device != null && (device.pcode == ProductModel.PORT_TIMER.pCode ||
                device.pcode == ProductModel.PORT_TIMER_PLUS.pCode ||
                device.pcode == ProductModel.DUAL_PANEL_TIMER.pCode ||
                device.pcode == ProductModel.PORT_VALVE.pCode ||
                device.pcode == ProductModel.PORT_VALVE_PLUS.pCode ||
                device.pcode == ProductModel.PORT_CONTROLLER.pCode ||
                device.pcode == ProductModel.PORT_CONTROLLER_PLUS.pCode)
        ) {
            // Only these panels open the native plan page; the rest use the RN plan list
            val model = GlobalModelUtils.findModelByModelCode(device.modelCode)
            // A null model, or a null panelId, makes both comparisons false and so leads to
            // RnActivity. The second comparison counts only for DUAL_PANEL_TIMER; other pcodes
            // must match NATIVE_PLAN_PANEL.
            if (model?.panelId == ProductModel.NATIVE_PLAN_PANEL.modelCode.toString() ||
                (device.pcode == ProductModel.DUAL_PANEL_TIMER.pCode &&
                    model?.panelId == ProductModel.DUAL_PANEL_NATIVE_PANEL.modelCode.toString())
            ) {
                // iot_id comes from the plan itself here, not from the looked-up main device as in
                // the alarm and timer actions.
                val bundle = Bundle()
                bundle.putString("MID", item.MID)
                bundle.putInt("addr", item.addr)
                bundle.putInt("port", item.port)
                bundle.putString("iot_id", item.iotId)
                adapter.context.startActivity(
                    QMUIFragmentActivity.intentOf(
                        adapter.context,
                        DeviceActivity::class.java,
                        BleControllerPortPlanFragment::class.java,
                        bundle
                    )
                )
            } else {
                // This path identifies the screen by device.getRnId for the plan's port and by
                // pCode, not by MID, addr and iot_id.
                val bundle = Bundle()
                bundle.putString("id", device.getRnId(item.port))
                bundle.putInt("port", item.port)
                bundle.putInt("pCode", device.pcode)
                bundle.putString("routeName", "PlanList")
                val intent = Intent(adapter.context, RnActivity::class.java)
                intent.putExtra("data", bundle)
                adapter.context.startActivity(intent)
            }
        } else {
            // Same bundle and fragment as the first native branch; this is reached for a null
            // device or a pcode outside the list.
            val bundle = Bundle()
            bundle.putString("MID", item.MID)
            bundle.putInt("addr", item.addr)
            bundle.putInt("port", item.port)
            bundle.putString("iot_id", item.iotId)
            adapter.context.startActivity(
                QMUIFragmentActivity.intentOf(
                    adapter.context,
                    DeviceActivity::class.java,
                    BleControllerPortPlanFragment::class.java,
                    bundle
                )
            )
        }
    }
}
