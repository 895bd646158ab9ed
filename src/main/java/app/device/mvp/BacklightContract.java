package app.device.mvp;

import app.base.BaseView;

/**
 * What BacklightPresenter reports to its screen, under the names its handlers call. Screens that
 * only save a sub device's param (the alarm list and settings) take onParamUpdated alone.
 */
public interface BacklightContract extends BaseView {
    /** The device is gone: the screen closes. */
    default void finishActivity() {
    }

    default void showName(String str) {
    }

    default void updateRecich(int recich) {
    }

    /** A sub device's param was saved. */
    void onParamUpdated();

    /** The main device's param was saved. */
    default void onParamsUpdated() {
    }

    /** A device action (manual timing) went through. */
    default void refresh() {
    }
}
