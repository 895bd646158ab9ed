/*
 * Applies the gateway choice for the device at position. Slot 1 queues the device to be added
 * without a gateway. Slot 2 marks it for gateway addition: with exactly one gateway, that gateway
 * must be enabled and its panel taken on before the device is queued and startNextAdd runs. With
 * any other count, ChooseGatewayFragment is opened with the model and position instead.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addAuto

import android.os.Bundle
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.BleAutoDeviceBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.ui.fragment.addDevice.ChooseGatewayFragment
import text.StringKey
import app.text.StringResources
import app.ui.adapter.UtilityHelper

internal class GatewayChoiceCallback(private val bean: BleAutoDeviceBean, private val fragment: AddAutoMainFragment, private val position: Int, private val mainList: ArrayList<MainDevice>, private val model: ProductModel.DeviceModel) : Function1<Int, Unit> {
    override fun invoke(slot: Int) {
        // Any slot other than 1 or 2 does nothing.
        when (slot) {
            1 -> {
                bean.isAddGateway = false
                // The position is queued and the row refreshed before startNextAdd, so the next
                // add can pick this device up.
                fragment.waitAddList += position
                fragment.deviceAdapter.updateItem(
                    bean,
                    position,
                    2
                )
                fragment.startNextAdd()
            }
            2 -> {
                bean.isAddGateway = true
                if (mainList.size == 1) {
                    val gateway = mainList[0]
                    // A null enabled counts as enabled, and only the value 0 blocks the gateway
                    // with GATEWAY_DISABLE_HINT.
                    if (gateway.enabled == null || gateway.enabled != 0) {
                        val panel = Business.getMainDevicePanel(mainList, gateway.mid)
                        if (panel != null && panel.isTakeOn) {
                            bean.gatewayMid = gateway.mid
                            fragment.waitAddList += position
                            fragment.deviceAdapter.updateItem(
                                bean,
                                position,
                                2
                            )
                            fragment.startNextAdd()
                        } else {
                            UtilityHelper.dispatchResult(
                                StringResources.instance,
                                StringKey.DEVICE_OFFLINE
                            )
                        }
                    } else {
                        UtilityHelper.dispatchResult(
                            StringResources.instance,
                            StringKey.GATEWAY_DISABLE_HINT
                        )
                    }
                } else {
                    // This branch also runs for an empty mainList. In that case bean is left with
                    // isAddGateway true and no gatewayMid.
                    val args =
                        Bundle().apply { putParcelable("data", model);putInt("position", position) }
                    val fragmentTarget = ChooseGatewayFragment().apply { arguments = args }
                    fragment.startFragment(fragmentTarget)
                }
            }
        }
    }
}
