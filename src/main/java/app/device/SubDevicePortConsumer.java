package app.device;

import app.device.mvp.DeviceModeView;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.ControlResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import kotlin.jvm.internal.Intrinsics;
import app.base.BasePresenter;
import app.base.BaseView;
import io.reactivex.functions.Consumer;

/**
 * Success handler for a device-mode request. It records the sub device's new status, then
 * notifies the view.
 */
public final class SubDevicePortConsumer implements Consumer {
    public final DeviceModePresenter presenter;
    public final String mid;
    public final int addr;
    public final int port;

    @Override
    public final void accept(Object result) {
        BasePresenter presenter = this.presenter;
        String mid = this.mid;
        int addr = this.addr;
        int port = this.port;
        Optional optional = (Optional) result;
        Intrinsics.checkNotNullParameter(presenter, "this$0");
        Intrinsics.checkNotNullParameter(mid, "$MID");
        BaseView view = (DeviceModeView) presenter.view;
        if (view != null) {
            view.hideLoading();
        }
        ControlResponse response = (ControlResponse) optional.get();
        // Offset between the server timestamp and the local clock, in seconds.
        long timeDiff = (response.getTimestamp() - System.currentTimeMillis()) / 1000;
        // For example, a server 10,000 ms ahead gives timeDiff 10. A 1,500 ms gap truncates to 1,
        // and a 999 ms gap gives 0.
        // The answer's state is the sub device's whole status string (all its ports), stored whole
        // as the other control answers are.
        Business.INSTANCE.setSubDeviceStatus(mid, addr, response.getState(), timeDiff);
        DeviceModeView checkedView = (DeviceModeView) presenter.view;
        if (checkedView != null) {
            checkedView.onDeviceModeSet();
        }
    }

    public SubDevicePortConsumer(DeviceModePresenter presenter, String mid, int addr, int port, int duration) {
        this.presenter = presenter;
        this.mid = mid;
        this.addr = addr;
        this.port = port;
    }
}
