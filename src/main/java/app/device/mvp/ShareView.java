/*
 * Single callback, onShare, carrying no data, beyond what BaseView declares.
 */
package app.device.mvp;

import app.base.BaseView;

public interface ShareView extends BaseView {
    void onShare();
}
