package app.ui.adapter;

import app.devicedata.SubDeviceInfo;

public final class DeleteClickHandler extends qi.j_2 implements pi.l_2 {

    public final DeviceListAdapter adapter;

    public final qi.y_2<SubDeviceInfo> holder;

    public DeleteClickHandler(DeviceListAdapter deviceListAdapter, qi.y_2<SubDeviceInfo> objectRef) {
        super(1);
        this.adapter = deviceListAdapter;
        this.holder = objectRef;
    }

    @Override // pi.l_2
    public final Object invoke(Object it) {
        // Reads the adapter's listener at click time, and with none set the tap is ignored.
        // Reports the item captured when the row was last bound.
        DeviceListAdapter.DeleteListener deleteListener = this.adapter.listener;
        if (deleteListener != null) {
            deleteListener.onDeleteRequested(this.holder.a);
        }
        return fi.m_2.a;
    }
}
