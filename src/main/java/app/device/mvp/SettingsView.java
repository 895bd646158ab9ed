package app.device.mvp;

import com.lorrotor.homgar.bean.AddDeviceConfigBean;

import app.base.BaseView;

/**
 * Callbacks for a deleted sub device, an add-device config bean, and a new device name.
 */
public interface SettingsView extends BaseView {
    // A screen that neither deletes, configures nor renames (a station's module list) has nothing
    // to do for these three.
    default void onSubDeviceDeleted() {
    }

    default void onConfig(AddDeviceConfigBean addDeviceConfigBean) {
    }

    default void onRenamed(String name) {
    }

    /** The module order or a removal was stored; the module list leaves sort mode and reloads. */
    default void onSortCancel() {
    }

    /** The gateway's receive channel was stored. */
    default void onReceiveChannelChanged(int channel) {
    }
}
