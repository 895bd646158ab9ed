/*
 * Turns a successful sub-device update response into local state: it hides the loading indicator,
 * unwraps the ParamVerResponse from the Optional and compares its home version with that of the
 * home in Business. When the cached version is exactly one lower, the MainDevice and SubDevice
 * read from Business are patched and passed to the presenter's requestGate, and then an
 * UPDATE_HOME_FRAGMENT event is posted. Otherwise an UPDATE_HOME event asks for a full reload. For
 * example, cached 41 with response 42 patches locally, while cached 40, a null version or no home
 * take the reload path.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;

import app.device.mvp.DeviceDeleteView;
import app.dispatch2.EventMsgFactory;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import io.reactivex.functions.Consumer;

/**
 * Success handler of SubDeviceUpdatePresenter.updateSubDevice (kind 0, its only kind): the name and
 * param that were sent (an empty one was left out of the request) go into the cached sub-device
 * at (mid, addr) when the server is exactly one home version ahead; otherwise HomeFragment is asked
 * for a full update. The screen then shows the sub-device again.
 */
public final class MultiResultHandler implements Consumer {
    public final SubDeviceUpdatePresenter presenter;
    public final String mid;
    public final int addr;
    public final String name;
    public final String param;
    public final int kind;

    public MultiResultHandler(SubDeviceUpdatePresenter presenter, String mid, int addr, String name, String param, int kind) {
        this.presenter = presenter;
        this.mid = mid;
        this.addr = addr;
        this.name = name;
        this.param = param;
        this.kind = kind;
    }

    @Override
    public final void accept(Object obj) {
        DeviceDeleteView view = presenter.view;
        if (view != null) {
            view.hideLoading();
        }
        ParamVerResponse response = (ParamVerResponse) ((Optional) obj).get();
        Business business = Business.INSTANCE;
        Home home = business.getMHome();
        Long homeVersion = home != null ? home.getHomeVersion() : null;
        if (homeVersion != null && homeVersion.longValue() == response.getHomeVersion() - 1L) {
            MainDevice mainDevice = business.getMainDevice(mid);
            SubDevice subDevice = business.getSubDevice(mid, addr);
            if (mainDevice != null && subDevice != null) {
                if (name.length() > 0) {
                    subDevice.setName(name);
                }
                if (param.length() > 0) {
                    subDevice.setParam(param);
                }
                // The edited sub-device is put back into its main device first, so requestGate and
                // Business both receive the new name and param.
                mainDevice.setSubDevice(subDevice);
                presenter.requestGate.updateDevice(mainDevice);
                business.updateMainDevice(mainDevice);
            }
            // requestGate.updateHome runs only when this call returns a home; a null result skips
            // it, but the event below is still posted.
            Home updatedHome = UtilityHelper.updateParamVerAndGetHome(response, business);
            if (updatedHome != null) {
                presenter.requestGate.updateHome(updatedHome);
            }
            EventMsg msg = EventMsgFactory.create("multi");
            ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
        } else {
            EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
            ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
        }
        // view is read again instead of reusing the earlier local, so a view detached in the
        // meantime is not refreshed.
        DeviceDeleteView refreshedView = presenter.view;
        if (refreshedView != null) {
            refreshedView.refresh();
        }
    }
}
