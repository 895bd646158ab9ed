/*
 * Event search callbacks: first results, appended and further results, a numbered page of
 * raw-typed events, and no results.
 */
package app.device.mvp;

import com.lorrotor.homgar.bean.EventBean;

import java.util.ArrayList;

import app.base.BaseView;

public interface EventSearchView extends BaseView {
    void appendResults(ArrayList<EventBean> events);

    void showEmpty();

    void showMoreResults(ArrayList<EventBean> moreEvents);

    void showPage(int page, ArrayList events);

    void showSearchResults(ArrayList<EventBean> events);
}
