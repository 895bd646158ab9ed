/*
 * Single callback, onResult, carrying no data, beyond what BaseView declares.
 */
package app.device.mvp;

import app.base.BaseView;

public interface ResultView extends BaseView {
    void onResult();
}
