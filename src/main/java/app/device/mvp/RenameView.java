/*
 * Hands the screen the new name after a rename.
 */
package app.device.mvp;

import app.base.BaseView;

public interface RenameView extends BaseView {
    void onRenamed(String newName);
}
