/*
 * Adds no methods, so a view of this type offers only what BaseView declares.
 */
package app.device.mvp;

import app.base.BaseView;

public interface SensorView extends BaseView {
}
