/*
 * Single callback, onShortcut, carrying no data, beyond what BaseView declares.
 */
package app.device.mvp;

import app.base.BaseView;

public interface ShortcutView extends BaseView {
    void onShortcut();
}
