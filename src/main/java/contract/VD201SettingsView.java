package contract;

import app.base.BaseView;

/**
 * The callbacks of VD201SettingsFragment for its presenter.
 */
public interface VD201SettingsView extends BaseView {
    void removeModule(int position, String param);

    void resetSortState(String param);

    void setName(String name);

    void closeActivity();
}
