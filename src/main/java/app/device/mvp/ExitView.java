/*
 * Single callback, onExit, carrying no data, beyond what BaseView declares.
 */
package app.device.mvp;

import app.base.BaseView;

public interface ExitView extends BaseView {
    void onExit();
}
