/*
 * Finishes the add step for the found device at the fragment's addNowPosition, chosen from
 * foundDevice, and reports the result to the BLE service as an EventMsg. A gateway-bound item
 * takes the delete path. Any other item gets error code 1, is redrawn in the adapter, has its
 * position cleared, and the fragment then starts the next add before the connection of bean's
 * device is handled.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addAuto

import android.content.Context
import com.lorrotor.homgar.bean.BleAutoDeviceBean
import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import app.ui.adapter.UtilityHelper
import events.EventDispatcher

internal class DeviceAddResult(private val mode: Int, private val bean: BleAutoDeviceBean, private val fragment: AddAutoMainFragment) : Function1<Context, Unit> {
    override fun invoke(context: Context) {
        val mList = fragment.foundDevice
        // The double-bang throws if no add is in progress, so the fragment must set addNowPosition
        // before invoking this.
        val mPosition = fragment.addNowPosition!!
        val item = mList[mPosition]
        // Device bound to a gateway: mark it failed and ask the BLE service to delete it
        if (item.isAddGateway && item.gatewayMid.isNotEmpty()) {
            item.errorCode = 9

            val eventBusInfo = EventMsg()
            eventBusInfo.target = "BleService"
            eventBusInfo.action = Action.BLE_EVENT_DELETE_DEVICE
            eventBusInfo.data1 = item.bleDeviceInfo.did
            EventDispatcher.getInstance().dispatch(eventBusInfo)

        } else {
            item.errorCode = 1
            item.isWaitReportWater = false
            // updateItem reads addNowPosition again, so it has to run before the position is
            // cleared on the next line.
            fragment.deviceAdapter.updateItem(
                item,
                fragment.addNowPosition!!,
                6
            )
            fragment.addNowPosition = null
            fragment.startNextAdd()
            // The list includes the item just set to 1. For example, if two found devices now have
            // code 1, the size is 2 and the device is disconnected. If this is the only one, the
            // device is initialised with the CONNECTED state instead.
            if (mode == 0) {
                val addList = fragment.foundDevice.filterTo(ArrayList()) {
                    it.errorCode == 1
                }
                if (addList.size > 1) {
                    val eventBusInfo = UtilityHelper.createEventMsg("BleService")
                    eventBusInfo.action = Action.BLE_EVENT_DISCONNECT_DEVICE
                    eventBusInfo.data1 = bean.bleDeviceInfo.did
                    EventDispatcher.getInstance().dispatch(eventBusInfo)
                } else {
                    val eventBusInfo = UtilityHelper.createEventMsg("BleService")
                    eventBusInfo.action = Action.BLE_EVENT_INIT_DEVICE
                    eventBusInfo.data1 = bean.bleDeviceInfo.did
                    eventBusInfo.data2 = BleDeviceInfo.BleDeviceConnState.CONNECTED
                    EventDispatcher.getInstance().dispatch(eventBusInfo)
                }

            }
        }
    }
}
