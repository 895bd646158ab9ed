package app.device.mvp;

import com.lorrotor.homgar.bean.MainDevice;

import java.util.ArrayList;

import presenter.BaseView;

public interface HomeSettingsView extends BaseView {
    void showDevices(ArrayList<MainDevice> mainDevices);

    void onEmpty();

    void onError(String message);

    void onRefresh();
}
