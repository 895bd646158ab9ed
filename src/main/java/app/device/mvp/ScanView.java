/*
 * Asks the screen to start a scan through its only method, startScan.
 */
package app.device.mvp;

import app.base.BaseView;

public interface ScanView extends BaseView {

    void startScan();
}
