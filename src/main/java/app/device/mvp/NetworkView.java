/*
 * Single callback, onNetwork, carrying no data, beyond what BaseView declares.
 */
package app.device.mvp;

import app.base.BaseView;

public interface NetworkView extends BaseView {
    void onNetwork();
}
