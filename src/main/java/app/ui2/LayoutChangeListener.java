/*
 * Refreshes a PreviewView after layout by calling its b() and then a(true), but only when the
 * listened view's width or height differs from before.
 */
package app.ui2;

import android.view.View;

import androidx.camera.view.PreviewView;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final PreviewView previewView;

    public LayoutChangeListener(PreviewView previewView) {
        this.previewView = previewView;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        PreviewView previewView = this.previewView;
        // Only refresh when the view's size has changed
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            // Example: bounds moving from 0..100 to 10..110 keep width 100, so neither call runs.
            previewView.b();
            previewView.a(true);
        }
    }
}
