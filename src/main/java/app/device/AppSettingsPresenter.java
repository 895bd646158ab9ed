package app.device;

import app.device.mvp.AppSettingsView;
import app.shape.Pool;
import presenter.BasePresenter;

public final class AppSettingsPresenter extends BasePresenter<AppSettingsView> {
    /**
     * One property reference per delegated local, in index order 0 to 4, matching the <v#n> names
     * below.
     */
    public static final wi.j_2<Object>[] properties;
    public final Pool pool = new Pool(5);

    static {
        wi.j_2[] props = new wi.j_2[5];
        qi.r_2 reference = new qi.r_2(AppSettingsPresenter.class, "agreever", "<v#0>");
        qi.z_2.a.getClass();
        props[0] = reference;
        props[1] = new qi.l_2(AppSettingsPresenter.class, "mAppVersion", "<v#1>", 0);
        props[2] = new qi.l_2(AppSettingsPresenter.class, "logUpload", "<v#2>", 0);
        props[3] = new qi.l_2(AppSettingsPresenter.class, "currentHomeId", "<v#3>", 0);
        props[4] = new qi.l_2(AppSettingsPresenter.class, "modelVer", "<v#4>", 0);
        properties = props;
    }
}
