/*
 * Handles the result of adding a main device, with the constructor's int choosing the path: 0
 * treats the value as a successful Optional response, and any other value treats it as a
 * Throwable. On success it replaces any cached entries that share the device's did in the shared
 * Business device list, refreshes home events and sub info, stores the new mid on the bean and
 * notifies the view. It then posts either an in-place home update or a full home refresh,
 * depending on the home version. On failure it picks a display message, stores it on the bean and
 * asks the view to show the add error.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.AddMainDeviceResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.BleAutoDeviceBean;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;

import app.capture.EventQuery;
import app.device.mvp.BleAutoDeviceView;
import app.dialog.MiscUtils;
import io.reactivex.functions.Consumer;
import app.helpers.AppUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;

import java.util.ArrayList;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class AddDeviceCallback implements Consumer {
    /**
     * Selects the branch in accept: 0 runs the success path, and every other value runs the error
     * path.
     */
    public final int type;
    public final BleDevicePresenter presenter;
    public final BleAutoDeviceBean bean;

    public AddDeviceCallback(BleDevicePresenter bleDevicePresenter, BleAutoDeviceBean bleAutoDeviceBean, int i) {
        this.type = i;
        this.presenter = bleDevicePresenter;
        this.bean = bleAutoDeviceBean;
    }

    @Override
    public final void accept(Object o) {
        switch (this.type) {
            case 0: {
                BleDevicePresenter presenter = this.presenter;
                BleAutoDeviceBean bean = this.bean;
                Optional optional = (Optional) o;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                Intrinsics.checkNotNullParameter(bean, "$bean");
                // The device taken from this response is the object appended to the shared list
                // below, so the changes made to it next are what the cache holds.
                AddMainDeviceResponse response = (AddMainDeviceResponse) optional.get();
                MainDevice device = response.getDevice();
                boolean versionFollows = true;
                device.setEnabled(1);
                Business business = Business.INSTANCE;
                int index = 0;
                // Drop every cached entry of the added device before adding the fresh one
                while (index < business.getDeviceList().size()) {
                    Object item = business.getDeviceList().get(index);
                    Intrinsics.checkNotNullExpressionValue(item, "Business.deviceList[index]");
                    MainDevice existing = (MainDevice) item;
                    if (Intrinsics.areEqual(existing.getDid(), response.getDevice().getDid())) {
                        // index is not advanced after a removal because the next element shifts
                        // into the same slot; with matches at positions 2 and 3, both are removed
                        // while index stays at 2.
                        business.getDeviceList().remove(existing);
                    } else {
                        index++;
                    }
                }
                // Appended at the end, so after the loop the list holds exactly one entry with
                // this did.
                business.getDeviceList().add(device);
                EventQuery requestHelper = presenter.requestHelper;
                ArrayList<MainDevice> deviceList = business.getDeviceList();
                Objects.requireNonNull(requestHelper);
                // requestHelper is only checked for null; fillHomeEvents is static and reads the
                // shared list.
                EventQuery.fillHomeEvents(deviceList);
                Home mHome = business.getMHome();
                if (mHome != null) {
                    presenter.requestHelper.onHomeChanged(mHome);
                }
                business.setSubInfo();
                // The bean gets the server-assigned mid before the view receives it in
                // onDeviceAdded.
                bean.setMid(device.getMid());
                BleAutoDeviceView view = (BleAutoDeviceView) presenter.view;
                if (view != null) {
                    view.onDeviceAdded(bean);
                }
                // Only when the home version advanced by exactly one is the current home updated in place
                Home currentHome = business.getMHome();
                if (currentHome != null) {
                    // If the response reports home version 8, the cached home must be at 7 to take
                    // the in-place path; a null cached version, a gap such as 5, or no current
                    // home falls back to the UPDATE_HOME refresh.
                    long expectedVersion = response.getHomeVersion() - 1L;
                    Long homeVersion = currentHome.getHomeVersion();
                    if (homeVersion == null || expectedVersion != homeVersion.longValue()) {
                        versionFollows = false;
                    }
                } else {
                    versionFollows = false;
                }
                if (versionFollows) {
                    // Stores the new version so the next add compares against it.
                    business.updateCurrentHomeParamVer(response.getHomeVersion());
                    EventMsg msg = new EventMsg();
                    msg.setMode("multi");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
                } else {
                    EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
                }
                return;
            }
            default: {
                BleDevicePresenter presenter = this.presenter;
                BleAutoDeviceBean bean = this.bean;
                Throwable error = (Throwable) o;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                Intrinsics.checkNotNullParameter(bean, "$bean");
                String displayMessage;
                // An ApiException's display message is logged with a fixed prefix and shown as is;
                // any other throwable is logged in full and replaced by the localized
                // unknown-error text.
                if (error instanceof ApiException) {
                    Logger logger = Logger.instance;
                    String tag = presenter.tag;
                    StringBuilder builder = AppUtils.newBuilderWith("\u6dfb\u52a0\u5931\u8d25\uff1a ");
                    ApiException apiException = (ApiException) error;
                    String message = builder.append(apiException.getDisplayMessage()).toString();
                    Objects.requireNonNull(logger);
                    Logger.logError(tag, message);
                    displayMessage = apiException.getDisplayMessage();
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
                    TextManager.Companion textManager = TextManager.Companion;
                    StringKey unknownError = StringKey.UNKNOWN_ERROR;
                    Objects.requireNonNull(textManager);
                    displayMessage = TextManager.Companion.getText(unknownError);
                }
                // The message travels on the bean so showAddError can show it with the device it
                // belongs to.
                bean.setErrorMsg(displayMessage);
                BleAutoDeviceView view = (BleAutoDeviceView) presenter.view;
                if (view != null) {
                    view.showAddError(bean);
                }
                return;
            }
        }
    }
}
