package app.device.mvp;

import app.base.BaseView;

/**
 * What SubDeviceParamPresenter reports to its screen.
 */
public interface ParamView extends BaseView {
}
