/*
 * Presenter that sends a JSON body holding a single notice field through the client's setUser
 * call. The reply is tied to the view's lifecycle, so the subscription follows that lifecycle.
 * Replies go to ResponseHandler, which also receives the notice value. Errors go to ResultHandler.
 * Both handlers are created with mode 2.
 */
package app.device;

import app.device.mvp.LogUploadView;
import app.helpers.AppUtils;
import app.capture.EventQuery;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.json.JSONObject;
import app.base.BasePresenter;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference0Impl;
import kotlin.reflect.KProperty;

public final class LogUploader extends BasePresenter<LogUploadView> {
    public final EventQuery bufferCache = new EventQuery(6);

    public final void uploadLog(int notice) {
        try {
            LogUploadView logUploadView = this.view;
            if (logUploadView != null) {
                logUploadView.showLoading();
            }
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("notice", notice);
            Observable request = BaseObservableKt.configuration(client.setUser(AppUtils.createJsonBody(jSONObject, "jsonObject.toString()", RequestBody.Companion, MediaType.Companion.parse("application/json; charset=utf-8"))));
            // The view must be attached at this point. showLoading above tolerates a null view,
            // but this check throws if the view is gone.
            Intrinsics.checkNotNull(this.view);
            ((ObservableSubscribeProxy) request.as(this.view.getLifecycleProvider())).subscribe(new ResponseHandler(this, notice, 2), new ResultHandler(this, 2));
        } catch (Throwable ex) {
            // Rethrows the original throwable unchanged, checked or not, without wrapping it.
            throw rethrow(ex);
        }
    }

    /**
     * The generic cast lets a checked throwable escape without a throws clause. The
     * RuntimeException return type exists only so callers can write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T)ex;
    }

    public static final KProperty<Object>[] properties = new KProperty[]{new MutablePropertyReference0Impl(LogUploader.class, "logUpload", "<v#0>", 0)};

    /**
     * Built once per presenter, from the token Business holds when the presenter is constructed.
     */
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
}
