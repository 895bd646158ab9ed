package app.device.mvp;

import app.base.BaseView;

/**
 * The screen that waits for a new sub-device to join its gateway; SubDevicePresenter5 cancels the
 * gateway's search for it.
 */
public interface SubDeviceView5 extends BaseView {
}
