/*
 * Routes device and home objects to LocalDataStore: the three device entry points go through
 * dispatchDevice to saveDevice, and the three home entry points go through dispatchHome to
 * saveHome. The only state is the kind fixed in the constructor, and no call order is required.
 */
package app.device.callback;

import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;

import app.data.store.LocalDataStore;

// Every kind runs the same store call; the kind only tells the callers apart.
public final class DeviceHomeDispatcher {

    /**
     * Set once by the constructor; any int is accepted, and values without a case label, such as 7
     * or -1, take the default branch.
     */
    public final int kind;

    public DeviceHomeDispatcher(int i) {
        this.kind = i;
    }

    /**
     * dispatchDevice has labels only for kinds 0 and 1; every other kind reaches the same
     * saveDevice call through default.
     */
    public final void dispatchDevice(MainDevice mainDevice) {
        switch (this.kind) {
            case 0:
            case 1:
                LocalDataStore.saveDevice(mainDevice);
                return;
            default:
                LocalDataStore.saveDevice(mainDevice);
                return;
        }
    }

    public final void dispatchHome(Home home) {
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
                LocalDataStore.saveHome(home);
                return;
            case 4:
                LocalDataStore.saveHome(home);
                return;
            default:
                LocalDataStore.saveHome(home);
                return;
        }
    }

    // The names the presenters, BleService and the result handlers call this store by.
    public final void saveMainDevice(MainDevice mainDevice) {
        dispatchDevice(mainDevice);
    }

    public final void saveDevice(MainDevice mainDevice) {
        dispatchDevice(mainDevice);
    }

    public final void updateDevice(MainDevice mainDevice) {
        dispatchDevice(mainDevice);
    }

    public final void saveHome(Home home) {
        dispatchHome(home);
    }

    public final void updateHome(Home home) {
        dispatchHome(home);
    }

    public final void refreshHome(Home home) {
        dispatchHome(home);
    }
}
