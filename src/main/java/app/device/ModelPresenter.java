/*
 * Presenter for CurrencySettingsView whose constructor creates a DeviceHomeDispatcher with 1 and
 * an HTTP client from the Business token current at construction.
 */
package app.device;

import contract.CurrencySettingsView;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import app.base.BasePresenter;
import app.device.callback.DeviceHomeDispatcher;

public final class ModelPresenter
extends BasePresenter<CurrencySettingsView> {
    public final DeviceHomeDispatcher help;
    public final HomgarClient limiter;

    public ModelPresenter() {
        this.help = new DeviceHomeDispatcher(1);
        this.limiter = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
    }
}
