/*
 * Touch listener for a DeviceMenu row that calls the menu listener's onSortTouch with the row
 * holder when the row is pressed while its sort button is visible.
 */
package app.ui.adapter;

import android.view.MotionEvent;
import android.view.View;
import kotlin.jvm.internal.Intrinsics;

public final class SelectionTouchListener implements View.OnTouchListener {
    public final DeviceMenu.DeviceMenuItem holder;
    public final DeviceMenu owner;

    public SelectionTouchListener(DeviceMenu.DeviceMenuItem item, DeviceMenu menu) {
        this.holder = item;
        this.owner = menu;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        DeviceMenu.DeviceMenuItem item = this.holder;
        DeviceMenu menu = this.owner;
        Intrinsics.checkNotNullParameter(item, "$holder");
        Intrinsics.checkNotNullParameter(menu, "this$0");
        // Action 0 is MotionEvent.ACTION_DOWN and visibility 0 is View.VISIBLE, so only the
        // initial press on a visible sort button counts.
        if (motionEvent.getAction() == 0 && item.sortButton.getVisibility() == 0) {
            DeviceMenu.DeviceMenuListener listener = menu.listener;
            if (listener != null) {
                listener.onSortTouch(item);
            }
        }
        // Returning false leaves the event unconsumed, so other handlers on the view still receive
        // it.
        return false;
    }
}
