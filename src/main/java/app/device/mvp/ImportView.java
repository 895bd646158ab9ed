/*
 * Single callback, onImport, carrying no data, beyond what BaseView declares.
 */
package app.device.mvp;

import app.base.BaseView;

public interface ImportView extends BaseView {
    void onImport();
}
