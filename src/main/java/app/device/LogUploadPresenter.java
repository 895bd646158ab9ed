package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import app.device.mvp.LogUploadView;
import cache.HomeCache;
import presenter.BasePresenter;

public final class LogUploadPresenter extends BasePresenter<LogUploadView> {
    public static final wi.j_2<Object>[] delegates;

    public final HomeCache logCache = new HomeCache(0);
    /**
     * The token is read once when the presenter is created, so a token changed later is not seen
     * by this client.
     */
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());

    // References to the two local delegated "logUpload" properties
    static {
        wi.j_2[] properties = new wi.j_2[2];
        qi.l_2 first = new qi.l_2(LogUploadPresenter.class, "logUpload", "<v#0>", 0);
        properties[0] = first;
        qi.l_2 second = new qi.l_2(LogUploadPresenter.class, "logUpload", "<v#1>", 0);
        properties[1] = second;
        delegates = properties;
    }
}
