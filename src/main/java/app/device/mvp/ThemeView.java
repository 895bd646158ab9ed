/*
 * Single callback, onTheme, carrying no data, beyond what BaseView declares.
 */
package app.device.mvp;

import app.base.BaseView;

public interface ThemeView extends BaseView {
    void onTheme();
}
