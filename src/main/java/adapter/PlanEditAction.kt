/*
 * Click handler that opens the plan editor for one sub-device port, choosing the screen from the
 * sub-device's product code and the model's panel id. It does nothing unless a main device exists
 * for the plan's MID. For the listed port-plan product codes, a matching port-plan panel opens a
 * native fragment inside DeviceActivity. Other panels go to RnActivity's PlanList route, keyed by
 * the sub-device's RN id for the plan's port. Any unlisted product code opens
 * BleControllerPortPlanFragment directly.
 */
package adapter

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.PlanBeanNew
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.ui.activity.DeviceActivity
import com.lorrotor.homgar.ui.activity.RnActivity
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortPlanFragment
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleControllerPortPlanFragment
import com.qmuiteam.qmui.arch.QMUIFragmentActivity

class PlanEditAction(val plan: Any, val device: SubDevice, val model: ProductModel.DeviceModel?, val owner: PlanAdapter) : (View) -> Unit {

    override fun invoke(view: View) {
        if (Business.getMainDevice((plan as PlanBeanNew).MID) != null) {
            when (device.pcode) {
                ProductModel.PORT_PLAN_VALVE.pCode,
                ProductModel.PORT_PLAN_TIMER.pCode,
                ProductModel.PORT_PLAN_CONTROLLER.pCode,
                ProductModel.PORT_PLAN_SPRINKLER.pCode,
                ProductModel.PORT_PLAN_PUMP.pCode,
                ProductModel.PORT_PLAN_TAP.pCode,
                ProductModel.PORT_PLAN_DRIP.pCode -> {
                    // The BLE panel id qualifies for every listed code, while the plain port-plan
                    // panel id qualifies only with PORT_PLAN_CONTROLLER. A null model fails both
                    // comparisons, so such devices go to RnActivity.
                    if (model?.panelId == ProductModel.BLE_PORT_PLAN_PANEL.modelCode.toString() || (device.pcode == ProductModel.PORT_PLAN_CONTROLLER.pCode && model?.panelId == ProductModel.PORT_PLAN_PANEL.modelCode.toString())) {
                        // The native fragments receive MID, addr, port and iot_id, all taken from
                        // the plan.
                        val bundle = Bundle()
                        val item = plan as PlanBeanNew
                        bundle.putString("MID", item.MID)
                        bundle.putInt("addr", item.addr)
                        bundle.putInt("port", item.port)
                        bundle.putString("iot_id", item.iotId)

                        val fragment =
                            if (model?.panelId == ProductModel.PORT_PLAN_PANEL.modelCode.toString()) {
                                ControllerPortPlanFragment::class.java

                            } else {
                                BleControllerPortPlanFragment::class.java
                            }

                        // intentOf builds a DeviceActivity intent that hosts the chosen fragment
                        // class with the bundle as its arguments.
                        owner.context.startActivity(QMUIFragmentActivity.intentOf(owner.context, DeviceActivity::class.java, fragment, bundle))

                    } else {
                        val newBundle = Bundle()
                        val item = plan as PlanBeanNew
                        // The RN id is looked up per port, so each port of a sub-device opens its
                        // own plan list. The product code is passed along as "pCode".
                        newBundle.putString("id", device.getRnId(item.port))
                        newBundle.putInt("port", item.port)
                        newBundle.putInt("pCode", device.pcode)
                        newBundle.putString("routeName", "PlanList")

                        val intent = Intent(owner.context, RnActivity::class.java)
                        intent.putExtra("data", newBundle)
                        owner.context.startActivity(intent)
                    }
                }
                else -> {

                    // Unlisted product codes skip the panel check entirely and use the BLE
                    // fragment, with the same four keys as the native branch.
                    val fragment = BleControllerPortPlanFragment::class.java
                    val bundle = Bundle()
                    val item = plan as PlanBeanNew
                    bundle.putString("MID", item.MID)
                    bundle.putInt("addr", item.addr)
                    bundle.putInt("port", item.port)
                    bundle.putString("iot_id", item.iotId)
                    owner.context.startActivity(QMUIFragmentActivity.intentOf(owner.context, DeviceActivity::class.java, fragment, bundle))
                }
            }
        }
    }
}
