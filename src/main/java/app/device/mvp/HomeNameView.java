/*
 * Home name callbacks: the saved name with a message, its length, and a cleared field.
 */
package app.device.mvp;

import app.base.BaseView;

public interface HomeNameView extends BaseView {
    void onNameSaved(String homeName, String message);
    void onNameLength(int length);
    void onNameCleared();
}
