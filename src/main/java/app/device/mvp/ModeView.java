/*
 * Single callback, onModeChanged, carrying no data, for a mode change.
 */
package app.device.mvp;

import app.base.BaseView;

public interface ModeView extends BaseView {
    void onModeChanged();
}
