package app.device.mvp;

import presenter.BaseView;

/**
 * Single exit callback that takes no arguments.
 */
public interface ExitView extends BaseView {
    void onExit();
}
