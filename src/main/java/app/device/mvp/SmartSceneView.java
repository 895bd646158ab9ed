package app.device.mvp;

import com.lorrotor.homgar.api.http.response.SmartSceneQueryResponse;

import java.util.ArrayList;

import presenter.BaseView;

/**
 * A scene list callback, plus a separate empty-state callback.
 */
public interface SmartSceneView extends BaseView {
    void showScenes(ArrayList<SmartSceneQueryResponse> smartSceneQueryResponse);

    void showEmpty();
}
