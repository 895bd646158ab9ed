package app.device.mvp;

import com.lorrotor.homgar.bean.AddDeviceConfigBean;

import app.base.BaseView;

/**
 * What the sub-device parameter presenters report to their screen.
 */
public interface SubDeviceParamView extends DeleteSubDeviceView {
    /** AddSubDevicePresenter's reset; SubDeviceParamPresenter's screens have nothing to do for it. */
    default void onParamReset(String mid, String did) {
    }

    void onParamSet();

    void onParamUpdated();

    /** Shows the text the way every screen shows a failed request. */
    default void showMessage(String message) {
        showError(message);
    }

    void showName(String name);

    /** The add-device config for the sub device arrived. */
    void onConfig(AddDeviceConfigBean addDeviceConfigBean);
}
