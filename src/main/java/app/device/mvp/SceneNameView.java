/*
 * Scene name callbacks: the name is empty, or here is the name to show.
 */
package app.device.mvp;

import app.base.BaseView;

public interface SceneNameView extends BaseView {
    void onNameEmpty();

    void showName(String name);
}
