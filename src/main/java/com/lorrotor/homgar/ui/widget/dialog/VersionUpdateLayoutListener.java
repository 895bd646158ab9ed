/*
 * One-shot layout listener that sets the gravity of the version update dialog's hint text once the
 * text has been laid out and its line count is known.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import android.view.ViewTreeObserver;

public final class VersionUpdateLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final VersionUpdateDialog.DialogBuilder $dialogBuilder;

    public VersionUpdateLayoutListener(VersionUpdateDialog.DialogBuilder dialogBuilder) {
        this.$dialogBuilder = dialogBuilder;
    }

    // Left-aligns the hint when it wraps to several lines, centers it otherwise.
    @Override
    public final void onGlobalLayout() {
        // The listener is removed first so that later layout passes, including one the gravity
        // change may cause, do not call it again.
        this.$dialogBuilder.dialog.hintText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (this.$dialogBuilder.dialog.hintText.getLineCount() > 1) {
            this.$dialogBuilder.dialog.hintText.setGravity(3);
        } else {
            this.$dialogBuilder.dialog.hintText.setGravity(17);
        }
    }
}
