package app.device.mvp;

import presenter.BaseView;

/**
 * Single callback that gets the selected server as a string.
 */
public interface ServerView extends BaseView {
    void onServer(String selectedServer);
}
