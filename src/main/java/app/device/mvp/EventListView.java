/*
 * Delivers the first list of events, then further events to append.
 */
package app.device.mvp;

import com.lorrotor.homgar.bean.EventBean;

import java.util.ArrayList;

import app.base.BaseView;

public interface EventListView extends BaseView {
    void showEvents(ArrayList<EventBean> events);

    void showMoreEvents(ArrayList<EventBean> moreEvents);
}
