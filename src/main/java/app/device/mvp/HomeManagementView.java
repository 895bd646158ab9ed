/*
 * Callbacks for a selected home id, the home list and the invite list; switchHome and
 * onInviteJoined only forward to them.
 */
package app.device.mvp;

import com.lorrotor.homgar.bean.Home;

import java.util.ArrayList;

import app.base.BaseView;

public interface HomeManagementView extends BaseView {
    void onHomeSelected(String hid);

    void onHomeListUpdated(ArrayList<Home> homes);

    void refreshInviteList();

    default void switchHome(String hid) { onHomeSelected(hid); }

    default void onInviteJoined() { refreshInviteList(); }
}
