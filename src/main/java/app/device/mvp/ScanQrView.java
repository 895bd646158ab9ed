/*
 * Single callback, onScanQr, carrying no data, beyond what BaseView declares.
 */
package app.device.mvp;

import app.base.BaseView;

public interface ScanQrView extends BaseView {
    void onScanQr();
}
