package app.device.mvp;

import presenter.BaseView;

/**
 * Single callback that gets an area code string.
 */
public interface CodeView extends BaseView {
    void onCode(String areaCode);
}
