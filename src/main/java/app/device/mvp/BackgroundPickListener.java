package app.device.mvp;

import app.base.BaseView;

/**
 * Gets the chosen path string, or a separate callback on cancel.
 */
public interface BackgroundPickListener extends BaseView {
    void onPicked(String path);

    void onPickCancelled();
}
