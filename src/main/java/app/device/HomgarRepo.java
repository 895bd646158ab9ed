/*
 * Presenter that owns a Homgar API client, built at construction from the token Business holds
 * then, plus an upgrade file holder; it adds no methods.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import app.util.UpgradeFileHolder;
import app.device.mvp.RepoView;
import app.base.BasePresenter;

public final class HomgarRepo extends BasePresenter<RepoView> {

    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());

    public final UpgradeFileHolder store = new UpgradeFileHolder();
}
