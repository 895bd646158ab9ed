package app.dispatch2;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;

import app.device.DeviceNetworkPresenter;
import app.device.callback.DeviceHomeDispatcher;
import app.device.mvp.DeviceNetworkView;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import io.reactivex.functions.Consumer;

/**
 * Success handler of DeviceNetworkPresenter.setDeviceName (kind 1, its only caller): the server
 * saved the new name of the main device mid. As the other rename handlers do, the cached device is
 * patched and stored only when the server's home version is exactly one ahead of the cached one;
 * otherwise the home screen reloads the whole home. The view then ends the add.
 */
public final class DeviceRenameConsumer implements Consumer {
    public final DeviceNetworkPresenter presenter;
    public final String mid;
    public final String name;
    public final DeviceHomeDispatcher store;
    public final int kind;

    public DeviceRenameConsumer(DeviceNetworkPresenter presenter, String mid, String name, DeviceHomeDispatcher store, int kind) {
        this.presenter = presenter;
        this.mid = mid;
        this.name = name;
        this.store = store;
        this.kind = kind;
    }

    @Override
    public final void accept(Object value) {
        DeviceNetworkView view = presenter.view;
        if (view != null) {
            view.hideLoading();
        }
        ParamVerResponse response = (ParamVerResponse) ((Optional) value).get();
        Business business = Business.INSTANCE;
        Home home = business.getMHome();
        Long homeVersion = home != null ? home.getHomeVersion() : null;
        if (homeVersion != null && homeVersion.longValue() == response.getHomeVersion() - 1L) {
            MainDevice mainDevice = business.getMainDevice(mid);
            if (mainDevice != null) {
                mainDevice.setName(name);
                store.dispatchDevice(mainDevice);
                business.updateMainDevice(mainDevice);
            }
            Home updatedHome = UtilityHelper.updateParamVerAndGetHome(response, business);
            if (updatedHome != null) {
                store.dispatchHome(updatedHome);
            }
            EventMsg msg = EventMsgFactory.create("multi");
            ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
        } else {
            EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
            ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
        }
        DeviceNetworkView namedView = presenter.view;
        if (namedView != null) {
            namedView.onDeviceNamed(mid, "");
        }
    }
}
