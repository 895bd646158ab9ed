/*
 * Holds a HomgarClient built once from the current Business token for a SmartSpeakerView
 * presenter, and issues no requests itself.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import app.device.mvp.SmartSpeakerView;
import app.base.BasePresenter;

public final class ClientHolderPresenter extends BasePresenter<SmartSpeakerView> {
   public final HomgarClient homgarClient;

   public ClientHolderPresenter() {
      this.homgarClient = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
   }
}
