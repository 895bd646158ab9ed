/*
 * Click handler for a DeviceMenu row that calls the menu listener's onItemClick with the holder's
 * d() value, only while the menu is editable and a listener is set.
 */
package app.ui.adapter;

import android.view.View;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SelectItemClickFunction extends Lambda implements Function1 {

    public final DeviceMenu owner;
    public final DeviceMenu.DeviceMenuItem holder;

    /**
     * Note the holder-then-menu argument order; editable and listener are read at click time, not
     * at construction.
     */
    public SelectItemClickFunction(DeviceMenu.DeviceMenuItem deviceMenuItem, DeviceMenu deviceMenu) {
        super(1);
        this.owner = deviceMenu;
        this.holder = deviceMenuItem;
    }

    @Override
    public final Object invoke(Object view) {
        Intrinsics.checkNotNullParameter((View) view, "it");
        if (this.owner.editable) {
            DeviceMenu.DeviceMenuListener listener = this.owner.listener;
            if (listener != null) {
                listener.onItemClick(this.holder.d());
            }
        }
        return Unit.INSTANCE;
    }
}
