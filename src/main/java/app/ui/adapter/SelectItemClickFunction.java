package app.ui.adapter;

import android.view.View;

/**
 * Row click for the device menu. It is forwarded to onItemClick only while the menu is editable;
 * otherwise it is dropped.
 */
public final class SelectItemClickFunction extends qi.j_2 implements pi.l_2 {

    public final DeviceMenu owner;
    public final DeviceMenu.DeviceMenuItem holder;

    public SelectItemClickFunction(DeviceMenu.DeviceMenuItem deviceMenuItem, DeviceMenu deviceMenu) {
        super(1);
        this.owner = deviceMenu;
        this.holder = deviceMenuItem;
    }

    @Override
    public final Object invoke(Object view) {
        qi.i_2.f((View) view, "it");
        if (this.owner.editable) {
            // The listener is read at click time, so a null listener means the tap is ignored.
            DeviceMenu.DeviceMenuListener listener = this.owner.listener;
            if (listener != null) {
                listener.onItemClick(this.holder.d());
            }
        }
        return fi.m_2.a;
    }
}
