/*
 * Rx consumer for a firmware-update query result. It unwraps the Optional response and picks this
 * device's key: its sid with type 1 for a sub device, or mid with type 0 for the main device. It
 * then looks that key up in the owner's JSON ignore list. It asks the owner to show the upgrade
 * dialog when the update mode is positive and the offered version differs from the ignored one, or
 * when the mode is 2.
 */
package app.text;

import com.google.gson.reflect.TypeToken;

import com.lorrotor.homgar.api.http.response.SoftUpdateResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.bean.SubDevice;
import com.google.gson.Gson;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.functions.Consumer;

/**
 * Decides whether to show the upgrade dialog for a main or sub device's firmware response. Nothing happens
 * when the response or its info is null.
 */
public final class SoftUpdateResponseHandler implements Consumer {
    public final DeviceUpgradeHelper owner;
    public final SubDevice subDevice;
    public final String mid;
    public final int port;
    public final HomGarBaseActivity context;
    public final Function0 onUpdateSuccess;

    public SoftUpdateResponseHandler(DeviceUpgradeHelper owner, SubDevice subDevice, String mid, int port, HomGarBaseActivity context, Function0 onUpdateSuccess) {
        this.owner = owner;
        this.subDevice = subDevice;
        this.mid = mid;
        this.port = port;
        this.context = context;
        this.onUpdateSuccess = onUpdateSuccess;
    }

    @Override
    public final void accept(Object obj) {
        DeviceUpgradeHelper owner = this.owner;
        SubDevice subDevice = this.subDevice;
        String mid = this.mid;
        int port = this.port;
        HomGarBaseActivity context = this.context;
        Function0 onUpdateSuccess = this.onUpdateSuccess;
        Optional optional = (Optional) obj;
        // getIncludeNull may yield null, which the check below treats like a missing info.
        SoftUpdateResponse response = (SoftUpdateResponse) optional.getIncludeNull();
        Object currentIgnoredVersion = null;
        if ((response != null ? response.getInfo() : null) != null) {
            // The main device (no sub device) is keyed by mid with type 0, a sub device by its sid with type 1.
            String sid = subDevice != null ? subDevice.getSid() : mid;
            int type = subDevice != null ? 1 : 0;
            String ignoredVersionName;
            // An empty ignore string means no version is ignored, so the JSON parse is skipped.
            if (owner.getIgnoreStr().length() != 0) {
                // Parses the stored JSON into IgnoredVersion entries. A null parse result is
                // iterated as an empty list.
                Iterable ignoreList = (ArrayList) new Gson()
                        .fromJson(owner.getIgnoreStr(), new TypeToken<ArrayList<DeviceUpgradeHelper.IgnoredVersion>>() { }.getType());
                // Find the ignore entry for this device
                for (Object item : ignoreList == null ? new ArrayList<>() : ignoreList) {
                    DeviceUpgradeHelper.IgnoredVersion entry = (DeviceUpgradeHelper.IgnoredVersion) item;
                    // Only entries of this type with this device's id count, and the first match
                    // wins.
                    if (Intrinsics.areEqual(entry.id, sid) && entry.type == type) {
                        currentIgnoredVersion = item;
                        break;
                    }
                }
                DeviceUpgradeHelper.IgnoredVersion ignored = (DeviceUpgradeHelper.IgnoredVersion) currentIgnoredVersion;
                if (ignored != null) {
                    ignoredVersionName = ignored.version;
                } else {
                    ignoredVersionName = "";
                }
            } else {
                ignoredVersionName = "";
            }
            // For example, with ignored "1.2" and offered "1.2": mode 1 shows nothing, and mode 2
            // still shows the dialog. Mode 0 or below never shows it, whatever the versions.
            if ((!Intrinsics.areEqual(ignoredVersionName, response.getInfo().getVersionName()) || response.getInfo().getUpdateMode() == 2)
                    && response.getInfo().getUpdateMode() > 0) {
                // The dialog gets mid and port, not the lookup id, together with the mode, the
                // offered version name and the success callback.
                owner.showUpgradeDialog(mid, port, context, response.getInfo().getUpdateMode(),
                    response.getInfo().getVersionName(), onUpdateSuccess);
            }
        }
    }
}
