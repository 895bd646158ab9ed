package app.device.mvp;

import presenter.BaseView;

/**
 * View contract with separate callbacks for finishing a backup and a restore.
 */
public interface BackupView extends BaseView {
    void onBackup();

    void onRestore();
}
