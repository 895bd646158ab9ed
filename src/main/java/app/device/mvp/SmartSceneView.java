/*
 * Scene list callbacks; both default forms route to the one showSceneList a screen must implement.
 */
package app.device.mvp;

import com.lorrotor.homgar.api.http.response.SmartSceneQueryResponse;

import java.util.ArrayList;

import app.base.BaseView;

public interface SmartSceneView extends BaseView {
    /** The home's scenes; null when it has none. */
    void showSceneList(ArrayList<SmartSceneQueryResponse> list);

    default void showScenes(ArrayList<SmartSceneQueryResponse> smartSceneQueryResponse) {
        showSceneList(smartSceneQueryResponse);
    }

    /**
     * The empty case passes null rather than an empty list, so showSceneList must handle null.
     */
    default void showEmpty() {
        showSceneList(null);
    }
}
