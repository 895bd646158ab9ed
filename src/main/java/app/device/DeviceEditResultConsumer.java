/*
 * Holds the finished results of three edit requests and picks the handler by type. Type 0 receives
 * a Throwable from a BLE rename. Type 1 receives a style save for a sub-device, and any other type
 * receives a warning-text save. Both save paths patch the cached device and home only when the
 * local home version is exactly one below the version the server returns. Otherwise they post an
 * UPDATE_HOME request to the home screen. Either way they then call the view's onRetry. Since
 * target and both args are cast per type, each constructor call must supply the objects that its
 * type expects.
 */
package app.device;


import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.BleAutoDeviceBean;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;

import app.data.store.LocalDataStore;
import app.device.mvp.BleAutoDeviceView;
import app.device.mvp.MessageView;
import app.device.mvp.WarningSettingsView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import app.dispatch2.EventMsgFactory;

import java.util.ArrayList;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

/**
 * Result callback whose meaning of target, firstArg and secondArg depends on type. accept sends 0 to the BLE rename error path, 1 to the sub-device style result and
 * any other value to the warning-text result.
 */
public final class DeviceEditResultConsumer implements Consumer {
    /**
     * Fixed at construction. It picks both the handler and how target, firstArg and secondArg are
     * cast.
     */
    public final int type;
    public final Object target;
    public final Object firstArg;
    public final Object secondArg;

    /**
     * Example: type 1 requires a SubDeviceStylePresenter, a SubDevice and the style String, in
     * that order. Any mismatch fails with a ClassCastException when accept runs.
     */
    public DeviceEditResultConsumer(Object target, Object firstArg, Object secondArg, int type) {
        this.type = type;
        this.target = target;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.type) {
            case 0:

                // Only type 0 treats obj as a Throwable, which makes it an error consumer. The
                // other types expect an Optional from a successful call.
                acceptControlPanel2((Throwable) obj);
                break;
            case 1:
                acceptControlPanel((Optional) obj);

                break;

            default:
                this.acceptMessage((Optional) obj);
                break;
        }
    }

    private void acceptControlPanel2(Throwable it) {
        BleDevicePresenter this$0 = (BleDevicePresenter) this.target;
        BleAutoDeviceBean $bean = (BleAutoDeviceBean) this.firstArg;
        String $name = (String) this.secondArg;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter($bean, "$bean");
        // The three captured values must be non-null; checkNotNullParameter throws otherwise.
        Intrinsics.checkNotNullParameter($name, "$name");
        BleAutoDeviceView bleAutoDeviceView = this$0.view;
        if (bleAutoDeviceView != null) {
            bleAutoDeviceView.hideLoading();
        }
        BleAutoDeviceView bleAutoDeviceView2 = this$0.view;
        if (bleAutoDeviceView2 != null) {
            // The view receives the bean and the requested name, so the failure can be tied to the
            // rename that was attempted.
            bleAutoDeviceView2.onRenameFailed($bean, $name);
        }

        // An ApiException already holds display text. Any other error is logged and shown as the
        // generic unknown-error text.
        if (it instanceof ApiException) {
            BleAutoDeviceView bleAutoDeviceView3 = this$0.view;
            if (bleAutoDeviceView3 != null) {
                bleAutoDeviceView3.showMessage(((ApiException) it).getDisplayMessage());
            }
        } else {
            MiscUtils.logThrowable(it, Logger.instance, this$0.tag);
            BleAutoDeviceView bleAutoDeviceView4 = this$0.view;
            if (bleAutoDeviceView4 != null) {
                bleAutoDeviceView4.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
            }
        }
    }

    private void acceptControlPanel(Optional it) {
        MessageView messageView;
        SubDeviceStylePresenter this$0 = (SubDeviceStylePresenter) this.target;
        SubDevice $device = (SubDevice) this.firstArg;
        String $style = (String) this.secondArg;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter($device, "$device");
        Intrinsics.checkNotNullParameter($style, "$style");
        MessageView messageView2 = this$0.view;
        if (messageView2 != null) {
            messageView2.hideLoading();
        }
        // The response's home version is the server's home version after this change.
        ParamVerResponse paramVerResponse = (ParamVerResponse) it.get();
        boolean show = false;
        Business business = Business.INSTANCE;
        Home mHome = business.getMHome();
        if (mHome != null) {
            Long homeVersionUploaded2 = mHome.getHomeVersion();
            // Example: the server returns 8, so expectedVersion is 7. A local home at 7 gets
            // patched in place. A local home at 6 or 8, or one with no version, falls through to a
            // full reload.
            long expectedVersion = paramVerResponse.getHomeVersion() - 1L;
            show = homeVersionUploaded2 != null && homeVersionUploaded2.longValue() == expectedVersion;
        }
        if (show) {
            String mid = $device.getMid();
            // A null mid is replaced so the lookup always gets a non-null key.
            if (mid == null) mid = "";
            MainDevice mainDevice2 = business.getMainDevice(mid);
            if (mainDevice2 != null) {
                // The style is set on the SubDevice before it is put into its main device, so both
                // the saved copy and the in-memory copy carry it.
                $device.setStyle($style);
                mainDevice2.setSubDevice($device);
                // The device is persisted locally first and then replaced in Business's in-memory
                // state.
                LocalDataStore.saveDevice(mainDevice2);
                business.updateMainDevice(mainDevice2);
            }
            // The helper returns the home to cache, or null when there is none to store. Here the
            // home goes to the presenter's cacheHandler.
            Home home = UtilityHelper.updateParamVerAndGetHome(paramVerResponse, business);
            if (home != null) {
                this$0.cacheHandler.updateHome(home);
            }
            EventMsg message = EventMsgFactory.create("multi");
            // Tells the home fragment to refresh from the already patched local data.
            ViewUtilsKt.setActionAndPost(message, Action.UPDATE_HOME_FRAGMENT, message);
        } else {
            // The local copy is out of step with the server, so the home screen is asked to reload
            // the home instead.
            EventMsg requestEvent = UtilityHelper.createEventMsg("HomeFragment");
            ViewUtilsKt.setActionAndPost(requestEvent, Action.UPDATE_HOME, requestEvent);
        }
        messageView = this$0.view;
        if (messageView != null) {
            // Called on both branches, once the result has been applied or a reload has been
            // requested.
            messageView.onRetry();
        }
    }

    /**
     * Same version rule as the style path, but it applies the alert list and also stores the home
     * (SubDeviceController keeps no store of its own, so both go to LocalDataStore).
     */
    private void acceptMessage(Optional it) {
        SubDeviceController this$0 = (SubDeviceController) this.target;
        SubDevice $device = (SubDevice) this.firstArg;
        // The alert list is applied as the sub-device's warning text, in the same position the
        // style takes on the type 1 path.
        ArrayList $alerts = (ArrayList) this.secondArg;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter($device, "$device");
        Intrinsics.checkNotNullParameter($alerts, "$alerts");
        WarningSettingsView warningSettingsView = this$0.view;
        if (warningSettingsView != null) {
            warningSettingsView.hideLoading();
        }
        ParamVerResponse paramVerResponse = (ParamVerResponse) it.get();
        boolean show = false;
        Business business = Business.INSTANCE;
        Home mHome = business.getMHome();
        if (mHome != null) {
            Long homeVersionUploaded2 = mHome.getHomeVersion();
            long expectedVersion = paramVerResponse.getHomeVersion() - 1L;
            show = homeVersionUploaded2 != null && homeVersionUploaded2.longValue() == expectedVersion;
        }
        if (show) {
            String mid = $device.getMid();
            if (mid == null) mid = "";
            MainDevice mainDevice = business.getMainDevice(mid);
            if (mainDevice != null) {
                // The alerts are set before the sub-device is put back into its main device, so
                // the save below includes them.
                $device.setWarningText($alerts);
                mainDevice.setSubDevice($device);
                LocalDataStore.saveDevice(mainDevice);
                business.updateMainDevice(mainDevice);
            }
            Home home = UtilityHelper.updateParamVerAndGetHome(paramVerResponse, business);
            if (home != null) {
                // Unlike the style path, the patched home is written straight to LocalDataStore.
                LocalDataStore.saveHome(home);
            }
            EventMsg message = EventMsgFactory.create("multi");
            ViewUtilsKt.setActionAndPost(message, Action.UPDATE_HOME_FRAGMENT, message);
        } else {
            EventMsg requestEvent = UtilityHelper.createEventMsg("HomeFragment");
            ViewUtilsKt.setActionAndPost(requestEvent, Action.UPDATE_HOME, requestEvent);
        }
        WarningSettingsView warningSettingsView2 = this$0.view;
        if (warningSettingsView2 != null) {
            // Reached on both branches, after the local patch or the reload request.
            warningSettingsView2.onRetry();
        }
    }
}
