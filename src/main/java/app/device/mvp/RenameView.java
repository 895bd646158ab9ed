package app.device.mvp;

import presenter.BaseView;

/**
 * Single callback that gets the new name as a string.
 */
public interface RenameView extends BaseView {
    void onRenamed(String newName);
}
