/*
 * Passes the selected server string back to the screen.
 */
package app.device.mvp;

import app.base.BaseView;

public interface ServerView extends BaseView {
    void onServer(String selectedServer);
}
