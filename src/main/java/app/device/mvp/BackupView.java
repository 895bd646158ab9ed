/*
 * Screen callbacks for a finished backup and a finished restore.
 */
package app.device.mvp;

import app.base.BaseView;

public interface BackupView extends BaseView {
    void onBackup();

    void onRestore();
}
