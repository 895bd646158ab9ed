/*
 * Presenter for a CountryView that holds one EventQuery, built with the argument 3, and adds no
 * behavior of its own.
 */
package app.device;

import app.capture.EventQuery;
import app.device.mvp.CountryView;
import app.base.BasePresenter;

public final class RequestQueuePresenter extends BasePresenter<CountryView> {
    public final EventQuery requestQueue = new EventQuery(3);
}
