/*
 * Handles the server reply to renaming a device during the add flow. Loading is hidden first. The
 * local home's version is then compared with the version in the reply. On a match, the cached main
 * device is renamed, the captured EventQuery is told of the device and home changes, and a
 * home-fragment update is posted. On a mismatch, only a full home update is posted. The id, name
 * and model are captured at construction and checked as non-null on every call.
 */
package app.device;

import app.device.mvp.DeviceAddView;
import app.dispatch2.EventMsgFactory;
import app.capture.EventQuery;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;

import kotlin.jvm.internal.Intrinsics;
import io.reactivex.functions.Consumer;

public final class HomeRenameConsumer implements Consumer {
    public final DeviceAddPresenter this$0;
    public final String $MID;
    public final String $name;
    public final EventQuery $model;

    public HomeRenameConsumer(DeviceAddPresenter deviceAddPresenter, String $MID, String $name, EventQuery $model) {
        this.this$0 = deviceAddPresenter;
        this.$MID = $MID;
        this.$name = $name;
        this.$model = $model;
    }

    @Override
    public final void accept(Object obj) {
        DeviceAddPresenter this$0 = this.this$0;
        // The cast expects an Optional that holds a ParamVerResponse; it is unwrapped below.
        Optional it = (Optional) obj;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter($MID, "$MID");
        Intrinsics.checkNotNullParameter($name, "$name");
        Intrinsics.checkNotNullParameter($model, "$model");
        DeviceAddView deviceAddView = (DeviceAddView) this$0.view;
        if (deviceAddView != null) {
            deviceAddView.hideLoading();
        }
        // the local home is current only if the server version is exactly one ahead
        boolean homeVersionCorrect = false;
        ParamVerResponse res = (ParamVerResponse) it.get();
        Business business = Business.INSTANCE;
        Home home2 = business.getMHome();
        if (home2 != null) {
            Long homeVersion = home2.getHomeVersion();
            // Example: a reply version of 8 gives 7, so only a local homeVersion of 7 matches. If
            // there is no home or the local version is null, the flag stays false.
            long homeVersionLocal = res.getHomeVersion() - 1;
            if (homeVersion != null && homeVersion.longValue() == homeVersionLocal) {
                homeVersionCorrect = true;
            }
        }
        if (homeVersionCorrect) {
            // If no main device is cached under this id, the rename and the model and business
            // updates are all skipped.
            MainDevice mainDevice = business.getMainDevice($MID);
            if (mainDevice != null) {
                mainDevice.setName((String) $name);
            }
            if (mainDevice != null) {
                $model.onDeviceChanged(mainDevice);
                // The renamed device object is written back into business so that later reads see
                // the new name.
                business.updateMainDevice(mainDevice);
            }
            // The reply's version data goes into business. The model hears about a changed home
            // only when a home is returned.
            Home homeVersionLocal2 = UtilityHelper.updateParamVerAndGetHome(res, business);
            if (homeVersionLocal2 != null) {
                $model.onHomeChanged(homeVersionLocal2);
            }
            // The match path posts UPDATE_HOME_FRAGMENT on a "multi" message.
            EventMsg updateHomeFragment = EventMsgFactory.create("multi");
            ViewUtilsKt.setActionAndPost(updateHomeFragment, Action.UPDATE_HOME_FRAGMENT, updateHomeFragment);
        } else {
            // On a mismatch the local data is not patched. An UPDATE_HOME action on a
            // "HomeFragment" message is posted instead.
            EventMsg updateHome = UtilityHelper.createEventMsg("HomeFragment");
            ViewUtilsKt.setActionAndPost(updateHome, Action.UPDATE_HOME, updateHome);
        }
        DeviceAddView deviceAddView2 = (DeviceAddView) this$0.view;
        if (deviceAddView2 != null) {
            // The add goes on to the device check on both paths, with the id that was captured.
            deviceAddView2.checkDeviceAfterDelay((String) $MID, "");
        }
    }
}
