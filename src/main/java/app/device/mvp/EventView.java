package app.device.mvp;

import com.lorrotor.homgar.bean.EventBean;

import java.util.ArrayList;

import app.base.BaseView;

/**
 * The event list screens' callbacks from EventPresenter. The main event tab and the smart-plus
 * event tab name the same callbacks differently; each first-named method hands on to its twin by
 * default, so the presenter reaches either screen through the first names.
 */
public interface EventView extends BaseView {
    /** A first page or a filtered query: the events to show, newest first after sorting. */
    default void showEvents(ArrayList<EventBean> events) {
        onEventsLoaded(events);
    }

    /** The events newer than the newest one shown; newCount is how many the server sent. */
    default void refreshEvents(int newCount, ArrayList<EventBean> events) {
        onEventsPageLoaded(newCount, events);
    }

    /** An older page, to be added at the end of the list. */
    default void appendEvents(ArrayList<EventBean> newEvents) {
        onMoreEventsLoaded(newEvents);
    }

    /** New events, to be added at the top of the list. */
    default void prependEvents(ArrayList<EventBean> newEvents) {
        onNewEventsLoaded(newEvents);
    }

    /** A request failed with this message. */
    default void onLoadError(String errorMsg) {
        onLoadFailed(errorMsg);
    }

    /** The list asks for its next page. */
    default void loadMoreEvents() {
        onLoadMore();
    }

    default void onEventsLoaded(ArrayList<EventBean> list) {
    }

    default void onEventsPageLoaded(int pageSize, ArrayList<EventBean> list) {
    }

    default void onMoreEventsLoaded(ArrayList<EventBean> list) {
    }

    default void onNewEventsLoaded(ArrayList<EventBean> list) {
    }

    default void onLoadFailed(String errorMsg) {
        showError(errorMsg);
    }

    default void onLoadMore() {
    }
}
