package app.device.mvp;

import com.lorrotor.homgar.bean.Home;

import org.json.JSONException;

import app.base.BaseView;

/**
 * onHomeSaved can throw JSONException, so its callers must handle that.
 */
public interface HomeCreateCallback extends BaseView {
    void onHomeCreated(Home home);

    void onHomeSaved(Home home) throws JSONException;

    /** The time zone report after a home was created failed; the home itself stands. */
    default void onCreateHomeFailed(Home home) {
        onHomeCreated(home);
    }
}
