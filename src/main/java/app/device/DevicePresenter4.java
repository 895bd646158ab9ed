/*
 * Presenter for a DeviceView that adds nothing to BasePresenter.
 */
package app.device;

import app.device.mvp.DeviceView;
import app.base.BasePresenter;

public final class DevicePresenter4 extends BasePresenter<DeviceView> {
}
