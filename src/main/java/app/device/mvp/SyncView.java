/*
 * Single callback, onSync, carrying no data, beyond what BaseView declares.
 */
package app.device.mvp;

import app.base.BaseView;

public interface SyncView extends BaseView {
    void onSync();
}
