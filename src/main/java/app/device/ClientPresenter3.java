package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import app.base.BasePresenter;
import contract.ChangeBindView;

/**
 * Holds only a HomgarClient, created with the token read when the field is initialised.
 */
public final class ClientPresenter3 extends BasePresenter<ChangeBindView> {
   public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());

   public ClientPresenter3() {
   }
}
