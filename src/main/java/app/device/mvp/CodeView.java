/*
 * Passes the chosen area code string back to the screen.
 */
package app.device.mvp;

import app.base.BaseView;

public interface CodeView extends BaseView {
    void onCode(String areaCode);
}
