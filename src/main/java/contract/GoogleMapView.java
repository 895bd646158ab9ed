package contract;

import app.device.mvp.HomeLocationView;

/**
 * The home location screen (map or location sync). A saved location refreshes the shown position.
 */
public interface GoogleMapView extends HomeLocationView {
    void updateLocationText();

    @Override
    default void onHomeLocationUpdated() {
        updateLocationText();
    }
}
