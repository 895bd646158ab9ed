/*
 * Popup dismiss listener that undoes the background dimming on the given window once the popup
 * closes.
 */
package app.home.actions;

import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.lorrotor.homgar.ui.fragment.HomeFragment;

/**
 * Dismiss listener that clears the window's dim flag and resets its dim amount.
 */
public final class PopupDimRestorer implements PopupWindow.OnDismissListener {

    public final Window window;

    public PopupDimRestorer(Window window) {
        this.window = window;
    }

    @Override
    public final void onDismiss() {
        Window targetWindow = window;
        // 2 is WindowManager.LayoutParams.FLAG_DIM_BEHIND, and clearing it stops the dim.
        // dimAmount is then set to 1.0 and written back with setAttributes.
        targetWindow.clearFlags(2);
        WindowManager.LayoutParams lp = targetWindow.getAttributes();
        lp.dimAmount = 1.0f;
        targetWindow.setAttributes(lp);
    }
}
