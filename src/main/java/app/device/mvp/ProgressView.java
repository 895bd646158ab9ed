/*
 * Reports progress as a single int, with no total alongside it.
 */
package app.device.mvp;

import app.base.BaseView;

public interface ProgressView extends BaseView {
    void showProgress(int current);
}
