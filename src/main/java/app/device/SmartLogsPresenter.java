/*
 * Presenter for a SmartLogsView. Its only state is a HomgarClient, built once at construction from
 * the token Business holds at that moment.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import app.base.BasePresenter;
import app.device.mvp.SmartLogsView;

public final class SmartLogsPresenter extends BasePresenter<SmartLogsView> {
   public final HomgarClient client;

   public SmartLogsPresenter() {
      this.client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
   }
}
