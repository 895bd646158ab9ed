package app.device.mvp;

import com.lorrotor.homgar.bean.MainDevice;

import java.util.ArrayList;

import com.uber.autodispose.AutoDisposeConverter;
import app.base.BaseView;

/**
 * The home settings screen. Its own callbacks come first; the names the result handlers use hand
 * on to them by default.
 */
public interface HomeSettingsView extends BaseView {
    /** Reloads the home's device list. */
    void loadDevices();

    void onDevicesLoaded(ArrayList<MainDevice> deviceList);

    void onHomeNameUpdated(String name);

    /** Leaves the screen, after the home was deleted or left. */
    void goBack();

    default void showDevices(ArrayList<MainDevice> mainDevices) {
        onDevicesLoaded(mainDevices);
    }

    default void onHomeRenamed(String name) {
        onHomeNameUpdated(name);
    }

    default void load() {
        loadDevices();
    }

    default void refreshSettings() {
        goBack();
    }

    default void onEmpty() {
        onDevicesLoaded(new ArrayList<>());
    }

    default void onError(String message) {
        showError(message);
    }

    default void onRefresh() {
        loadDevices();
    }

    /** The converter the screen's request handlers bind their streams with. */
    default <T> AutoDisposeConverter<T> autoDisposeConverter() {
        return bindAutoDispose();
    }
}
