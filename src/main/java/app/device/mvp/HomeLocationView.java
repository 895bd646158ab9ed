/*
 * Single callback telling the screen that the home location was updated.
 */
package app.device.mvp;

import app.base.BaseView;

public interface HomeLocationView extends BaseView {
    void onHomeLocationUpdated();
}
