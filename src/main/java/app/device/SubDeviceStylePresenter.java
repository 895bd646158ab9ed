package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.bean.SubDeviceParamStyle;
import com.lorrotor.homgar.bean.SubDeviceStyle;
import com.google.gson.Gson;

import app.dialog.MiscUtils;
import app.device.mvp.LanguageAnimationHost;
import app.device.mvp.MessageView;
import app.device.callback.DeviceHomeDispatcher;
import app.text.Logger;
import app.text.OssUploadHelper;
import text.StringKey;
import app.text.TextManager;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import app.base.BasePresenter;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public final class SubDeviceStylePresenter extends BasePresenter<MessageView> implements LanguageAnimationHost {

    public final DeviceHomeDispatcher cacheHandler = new DeviceHomeDispatcher(7);

    /**
     * Built once per presenter, so every request from this instance uses the token that was
     * current at construction.
     */
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());


    /** Without a value, as LanguageAnimationHost's default form sends it. */
    public final Disposable createPendingTransaction(String hid, String iotId, String style, SubDevice device, String toFormalFileIds) {
        return createPendingTransaction(hid, iotId, style, device, toFormalFileIds, null);
    }

    @Override
    public final Disposable createPendingTransaction(String hid, String iotId, String style, SubDevice device, String toFormalFileIds, String value) {
        Logger.logError(this.tag, "setSubDevice");

        MessageView view = this.view;
        if (view != null) {
            view.showLoading();
        }

        String sid = device.getSid();
        String mid = device.getMid();
        // Without a mid no request is sent: the loading shown above is hidden again and null is
        // returned in place of a handle.
        if (mid == null) {
            if (view != null) {
                view.hideLoading();
            }
            return null;
        }
        // A non-empty value is sent as SubDeviceParamStyle, carrying the value. A null or empty
        // value sends SubDeviceStyle, with only sid, mid and style.
        RequestBody requestBody = value != null && value.length() > 0
                ? RequestBody.Companion.create(
                new Gson().toJson(new SubDeviceParamStyle(
                                sid,
                                mid,
                                style,
                                value)
                ),
                MediaType.Companion.parse("application/json; " +
                        "charset=utf-8"))
                : RequestBody.Companion.create(new Gson().toJson(new SubDeviceStyle(
                        sid, mid,
                        style)),
                MediaType.Companion.parse("application/json; charset=utf-8"));
        Observable setSubDevice =
                BaseObservableKt.configuration(client.setSubDevice(requestBody));
        // Success goes to DeviceEditResultConsumer with the device and style, and failure goes to
        // CallbackAdapter. Both are tied to the view lifecycle.
        return ((ObservableSubscribeProxy) setSubDevice

                .as(this.view.getLifecycleTransformer()))
                .subscribe(new DeviceEditResultConsumer(this, device, style, 1), new
                        CallbackAdapter(this, 7));
    }


    public final void uploadFile(String path) {
        Logger.logError(this.tag, "uploadFile");

        MessageView view = this.view;
        if (view != null) {
            view.showLoading();
        }
        MessageView view2 = this.view;
        // A view is required to start the upload. checkNotNull throws NullPointerException if the
        // view is already detached.
        Intrinsics.checkNotNull(view2);

        // Both callbacks read this.view again because the view can detach before the upload
        // finishes. They run on the OSS client's thread: the view's showError takes the uploaded
        // address and posts the style step (whose answer hides the loading) to the UI thread.
        OssUploadHelper.uploadJpg(view2, "011", path, (url) -> {
            MessageView view3 = this.view;
            if (view3 != null) {
                view3.showError(url);
            }
            return Unit.INSTANCE;
        }, (it) -> {
            MessageView view5 = this.view;
            if (view5 != null) {
                view5.hideLoading();
            }
            // Error handling matches ErrorConsumer kind 0. The display text of an ApiException is
            // shown, and anything else is logged and shown as the unknown-error text.
            if (it instanceof ApiException) {
                MessageView view6 = this.view;
                if (view6 != null) {
                    view6.showErrorMessage(((ApiException) it).getDisplayMessage());
                }
            } else {
                MiscUtils.logThrowable(it, Logger.instance, this.tag);
                MessageView view7 = this.view;
                if (view7 != null) {
                    view7.showErrorMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                }
            }
            return Unit.INSTANCE;
        });
    }
}
