/*
 * Requests a disconnect of one sub-device by posting an EventMsg on the default EventBus for its
 * subscribers. The message is addressed to "BleService" with action BLE_EVENT_DISCONNECT_DEVICE
 * and carries the sub-device's did as data1 and TRUE as data4. The Context it is run with is only
 * null-checked.
 */
package com.lorrotor.homgar.ui.fragment.device;

import android.content.Context;

import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.greenrobot.eventbus.EventBus;

public final class TransferDisconnectAction extends Lambda implements Function1 {
    /**
     * The sub-device captured at construction. Its did identifies the device to disconnect.
     */
    public final TransferSubDeviceFragment.SubDeviceBean $subDeviceItem;

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((Context) obj, "$this$runOnUiThread");
        EventMsg eventMsg = new EventMsg();
        eventMsg.setTarget("BleService");
        eventMsg.setAction(Action.BLE_EVENT_DISCONNECT_DEVICE);
        eventMsg.setData1(this.$subDeviceItem.subDevice.getDid());
        eventMsg.setData4(Boolean.TRUE);
        // The finished message is passed to EventBus.getDefault().e.
        EventBus.getDefault().post(eventMsg);
        return Unit.INSTANCE;
    }

    public TransferDisconnectAction(TransferSubDeviceFragment.SubDeviceBean subDeviceBean) {
        super(1);
        this.$subDeviceItem = subDeviceBean;
    }
}
