/*
 * Home list callbacks: the homes or none, an updated or selected home, and load, query and refresh
 * signals.
 */
package app.device.mvp;

import com.lorrotor.homgar.bean.Home;

import java.util.ArrayList;

import app.base.BaseView;

public interface HomeListView extends BaseView {
    void onLoad();

    void onHomes(ArrayList<Home> homes);

    void onEmpty();

    void onHomeUpdated();

    void onQuery();

    void onRefresh();

    void onHomeSelected(Home home);
}
