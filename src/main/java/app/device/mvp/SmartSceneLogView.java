/*
 * Delivers a smart scene log response, first as the initial page, then as more.
 */
package app.device.mvp;

import com.lorrotor.homgar.api.http.response.SmartSceneLogResponse;

import app.base.BaseView;

public interface SmartSceneLogView extends BaseView {
    void showLog(SmartSceneLogResponse smartSceneLogResponse);

    void showMoreLog(SmartSceneLogResponse smartSceneLogResponse);
}
