/*
 * Presenter for a log-upload view that holds state only. It keeps a DeviceHomeDispatcher built
 * with 0, a HomgarClient created from the session token, and a static array of Kotlin property
 * references used by delegated properties.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import app.device.mvp.LogUploadView;
import app.device.callback.DeviceHomeDispatcher;
import app.base.BasePresenter;
import kotlin.jvm.internal.MutablePropertyReference0Impl;
import kotlin.reflect.KProperty;

public final class LogUploadPresenter extends BasePresenter<LogUploadView> {
    public static final KProperty<Object>[] delegates;

    public final DeviceHomeDispatcher logCache = new DeviceHomeDispatcher(0);
    /**
     * The token is read once, when the presenter is constructed.
     */
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());

    // References to the two local delegated "logUpload" properties
    static {
        // The array holds exactly two entries, indexed 0 and 1.
        KProperty[] properties = new KProperty[2];
        properties[0] = new MutablePropertyReference0Impl(LogUploadPresenter.class, "logUpload", "<v#0>", 0);
        properties[1] = new MutablePropertyReference0Impl(LogUploadPresenter.class, "logUpload", "<v#1>", 0);
        delegates = properties;
    }
}
