/*
 * Runnable that LoadScreen.LoadScreenControl.hide posts to the UI thread; it tears down the shared
 * loading dialog only while that dialog is showing, stopping the image animation before
 * dismissing.
 */
package app.drawable;

import android.app.Dialog;
import android.view.View;

public final class DismissLoadingRunnable implements Runnable {
    public DismissLoadingRunnable() {
    }

    @Override
    public final void run() {
        boolean z = false;
        Dialog dialog = LoadScreen.loadingDialog;
        if (dialog != null && dialog.isShowing()) {
            z = true;
        }
        if (z) {
            View view = LoadScreen.loadingImage;
            if (view != null) {
                view.clearAnimation();
            }
            Dialog dialog2 = LoadScreen.loadingDialog;
            if (dialog2 != null) {
                dialog2.dismiss();
            }
            // Clearing the static reference makes a later run do nothing; loadingImage is left as
            // it is.
            LoadScreen.loadingDialog = null;
        }
    }
}
