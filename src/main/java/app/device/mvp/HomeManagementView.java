package app.device.mvp;

import com.lorrotor.homgar.bean.Home;

import java.util.ArrayList;

import app.base.BaseView;

public interface HomeManagementView extends BaseView {
    void onEmpty();

    void showHomes(ArrayList<Home> homes);

    void onHomeError(String message);
}
