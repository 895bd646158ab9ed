package views;

import app.base.BaseView;

/**
 * What AddSubDevicePresenter reports to the screen that searches for sub-devices.
 */
public interface SearchView extends BaseView {
    void showSearchTime(int time);
}
