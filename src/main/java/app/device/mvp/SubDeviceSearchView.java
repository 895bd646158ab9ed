package app.device.mvp;

import app.base.BaseView;

/**
 * What the sub-device search presenter reports to its screen.
 */
public interface SubDeviceSearchView extends BaseView {
    void onSuccess();
}
