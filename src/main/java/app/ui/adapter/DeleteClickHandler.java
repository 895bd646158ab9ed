/*
 * Click callback for a device row's delete button. When invoked, it passes the SubDeviceInfo held
 * in the shared ObjectRef to the adapter's delete listener and returns Unit.
 */
package app.ui.adapter;

import app.devicedata.SubDeviceInfo;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class DeleteClickHandler extends Lambda implements Function1 {

    public final DeviceListAdapter adapter;

    public final ObjectRef<SubDeviceInfo> holder;

    public DeleteClickHandler(DeviceListAdapter deviceListAdapter, ObjectRef<SubDeviceInfo> objectRef) {
        super(1);
        this.adapter = deviceListAdapter;
        this.holder = objectRef;
    }

    @Override // Function1
    public final Object invoke(Object it) {
        // The listener and the held item are both read when the click happens, not when the
        // handler is built. A listener set after binding still gets the request, and a null
        // listener makes the click do nothing.
        DeviceListAdapter.DeleteListener deleteListener = this.adapter.listener;
        if (deleteListener != null) {
            deleteListener.onDeleteRequested(this.holder.element);
        }
        return Unit.INSTANCE;
    }
}
