package app.device.mvp;

import app.base.BaseView;

/**
 * What TokenClientPresenter reports to its screen.
 */
public interface TokenView extends BindSubDeviceView {
}
