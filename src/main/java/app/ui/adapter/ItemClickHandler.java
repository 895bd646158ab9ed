/*
 * Click callback for a DeviceMenu entry. When invoked, it ignores its argument and reports the
 * entry's position to the menu's listener through onDelete.
 */
package app.ui.adapter;

import android.view.View;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ItemClickHandler extends Lambda implements Function1 {

    public final DeviceMenu menu;

    public final DeviceMenu.DeviceMenuItem item;

    public ItemClickHandler(DeviceMenu.DeviceMenuItem deviceMenuItem, DeviceMenu deviceMenu) {
        super(1);
        this.menu = deviceMenu;
        this.item = deviceMenuItem;
    }

    @Override // Function1
    public final Object invoke(Object it) {
        // The listener is read at click time, and a null listener drops the click.
        DeviceMenu.DeviceMenuListener deviceMenuListener = this.menu.listener;
        if (deviceMenuListener != null) {
            deviceMenuListener.onDelete(this.item.getPosition());
        }
        return Unit.INSTANCE;
    }
}
