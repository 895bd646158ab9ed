/*
 * Consumer for the outcome of moving a sub-device. With type 0 the value is a success Optional,
 * and with any other type it is a Throwable. On success it logs the response, tells the view the
 * transfer worked and posts UPDATE_HOME to HomeFragment. On failure it picks a message, either the
 * ApiException's display message or the localized unknown-error text, and passes it to
 * onTransferFailed.
 */
package app.device;

import app.device.mvp.BleAutoDeviceView;
import app.dialog.MiscUtils;
import app.helpers.AppUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import io.reactivex.functions.Consumer;
import app.ui.adapter.ViewUtilsKt;
import app.ui.adapter.UtilityHelper;
import kotlin.jvm.internal.Intrinsics;

public final class SubDeviceAddConsumer implements Consumer {
    public final int type;
    public final BleDevicePresenter presenter;

    public SubDeviceAddConsumer(BleDevicePresenter bleDevicePresenter, int i) {
        this.type = i;
        this.presenter = bleDevicePresenter;
    }

    @Override
    public final void accept(Object obj) {
        String str;
        switch (this.type) {
            case 0:
                BleDevicePresenter bleDevicePresenter = this.presenter;
                Optional optional = (Optional) obj;
                Intrinsics.checkNotNullParameter(bleDevicePresenter, "this$0");
                ParamVerResponse response = (ParamVerResponse) optional.getIncludeNull();
                Logger.logError(bleDevicePresenter.tag, "transferSubDevice 添加成功, " + response);
                BleAutoDeviceView bleAutoDeviceView = (BleAutoDeviceView) bleDevicePresenter.view;
                if (bleAutoDeviceView != null) {
                    bleAutoDeviceView.onTransferSuccess();
                }
                EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                // The home reload is posted even when no view is attached.
                ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
                return;
            default:
                BleDevicePresenter bleDevicePresenter2 = this.presenter;
                Throwable th2 = (Throwable) obj;
                Intrinsics.checkNotNullParameter(bleDevicePresenter2, "this$0");
                // For an ApiException, the server's display message is logged and shown. Any other
                // throwable is logged in full and replaced by generic text.
                if (th2 instanceof ApiException) {
                    Logger.logError(bleDevicePresenter2.tag, AppUtils.newBuilderWith("添加失败： ").append(((ApiException) th2).getDisplayMessage()).toString());
                    str = ((ApiException) th2).getDisplayMessage();
                } else {
                    MiscUtils.logThrowable(th2, Logger.instance, bleDevicePresenter2.tag);
                    str = TextManager.TextLookup.getString(StringKey.UNKNOWN_ERROR);
                }
                BleAutoDeviceView bleAutoDeviceView2 = (BleAutoDeviceView) bleDevicePresenter2.view;
                if (bleAutoDeviceView2 != null) {
                    bleAutoDeviceView2.onTransferFailed(str);
                    return;
                }
                return;
        }
    }
}
