package app.device.mvp;

import presenter.BaseView;

/**
 * Marker contract that adds nothing to BaseView beyond a distinct type.
 */
public interface SensorView extends BaseView {
}
