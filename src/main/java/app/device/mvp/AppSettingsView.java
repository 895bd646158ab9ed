package app.device.mvp;

import java.util.ArrayList;
import java.util.List;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;

/**
 * What AppSettingsPresenter reports to the login screen (LoginFragment, through ErrorToastHelper):
 * after login the screen loads the dictionaries, then the home list, then the current home's
 * devices, and goes on to the home screen.
 */
public interface AppSettingsView extends DeviceListView, ErrorView {
    void loadCurrency();

    void loadHomeList();

    void loadDevices(Home home);

    void onHomeListLoaded(ArrayList<Home> homeList);

    void onSkipToHome();

    void onContinueToHome();

    void loadCurrentHome();

    default void showErrorMsg(String message) {
        showError(message);
    }

    /** Signed in; the dictionaries load next. */
    default void onLoginSuccess() {
        loadCurrency();
    }

    /** The dictionaries are stored; the home list comes next. */
    default void onDictLoaded() {
        loadHomeList();
    }

    /** The current home came back with a new version: it becomes the current home, its devices are loaded next. */
    default void onHomeUpdated(Home home) {
        Business.INSTANCE.setMHome(home);
        loadDevices(home);
    }

    /** The current home is unchanged and was restored with its devices from the local store. */
    default void onHomeLoaded() {
        onSkipToHome();
    }

    default void showHomes(List<Home> homes) {
        onHomeListLoaded(new ArrayList<>(homes));
    }

    /** The device models are loaded (BoolResultHandler 0): the login goes on to the current home. */
    default void onSuccess() {
        loadCurrentHome();
    }

    /** Loading the device models failed (logged by BoolResultHandler): the login goes on with the models it has. */
    default void onFailure() {
        loadCurrentHome();
    }

    /** A setting was saved; the login screen has no step for it. */
    default void onSaved() {
    }

    /** The current home's devices are stored; the login goes on to the home screen. */
    @Override
    default void showDeviceList() {
        onContinueToHome();
    }

    /** The device list could not be loaded; the login screen stays, so the user can log in again. */
    @Override
    default void showRetry() {
        hideLoading();
    }

    /** A request failed after loading was hidden. */
    default void onRequestFailed() {
    }
}
