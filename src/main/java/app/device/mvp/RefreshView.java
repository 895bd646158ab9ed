/*
 * View contract with one callback asking the screen to refresh itself.
 */
package app.device.mvp;

import app.base.BaseView;

public interface RefreshView extends BaseView {
    void refresh();
}
