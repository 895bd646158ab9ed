/*
 * Handles the cancel button of the upgrade prompt. For type 2 it finishes the activity; otherwise
 * it records the offered version as ignored. The list is read as JSON from the helper's
 * preference. The entry for the main device (type 0, keyed by mid) or the sub device (type 1,
 * keyed by sid) is updated or appended, and the whole list is written back. The dialog is then
 * dismissed on every path.
 */
package app.text;

import com.google.gson.reflect.TypeToken;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.google.gson.Gson;

import java.util.ArrayList;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class IgnoreConfirmAction extends Lambda implements Function1 {
	public IgnoreConfirmAction(int upgradeType, HomGarBaseActivity activity, int sin, DeviceUpgradeHelper helper, String mid, String version) {
		super(1);
		this.upgradeType = upgradeType;
		this.activity = activity;
		this.sin = sin;
		this.helper = helper;
		this.mid = mid;
		this.version = version;
	}

	@Override
	public final Object invoke(Object o) {
		HintDialog it = (HintDialog) o;
		Intrinsics.checkNotNullParameter(it, "it");
		if (upgradeType == 2) {
			activity.finish();
		} else {
			if (sin == 0) {
				// Store the ignored version for the main device (type 0)
				Gson gson = new Gson();
				ArrayList<DeviceUpgradeHelper.IgnoredVersion> ignoreList = null;
				// An empty preference is the starting state, so parsing is skipped. The null check
				// below creates a fresh list both for that case and for a parse that yields null.
				if (helper.getIgnoreStr().length() > 0) {
					ignoreList = gson.fromJson(helper.getIgnoreStr(), new TypeToken<ArrayList<DeviceUpgradeHelper.IgnoredVersion>>() { }.getType());
				}
				if (ignoreList == null) {
					ignoreList = new ArrayList<>();
				}
				DeviceUpgradeHelper.IgnoredVersion existing = null;
				// Only the first entry with the same id and type 0 is changed, so a device keeps
				// one entry. For example, with a stored entry {id A, type 0, version 1.0},
				// ignoring 1.1 for A replaces 1.0 with 1.1 instead of adding a second entry.
				for (DeviceUpgradeHelper.IgnoredVersion item : ignoreList) {
					if (Intrinsics.areEqual(item.id, mid) && item.type == 0) {
						existing = item;
						break;
					}
				}
				if (existing == null) {
					ignoreList.add(new DeviceUpgradeHelper.IgnoredVersion(mid, 0, version));
				} else {
					existing.version = version;
				}
				String json = gson.toJson(ignoreList);
				helper.ignoreVerPref.setValue(DeviceUpgradeHelper.propertyRefs[0], json);
			} else {
				SubDevice sd = Business.INSTANCE.getSubDevice(mid, sin);
				// If the sub device is not found, nothing is stored, but the dialog is still
				// dismissed below.
				if (sd != null) {
					// Store the ignored version for the sub device (type 1)
					String sid = sd.getSid();
					Gson gson = new Gson();
					ArrayList<DeviceUpgradeHelper.IgnoredVersion> ignoreList = null;
					if (helper.getIgnoreStr().length() > 0) {
						ignoreList = gson.fromJson(helper.getIgnoreStr(), new TypeToken<ArrayList<DeviceUpgradeHelper.IgnoredVersion>>() { }.getType());
					}
					if (ignoreList == null) {
						ignoreList = new ArrayList<>();
					}
					DeviceUpgradeHelper.IgnoredVersion existing = null;
					for (DeviceUpgradeHelper.IgnoredVersion item : ignoreList) {
						if (Intrinsics.areEqual(item.id, sid) && item.type == 1) {
							existing = item;
							break;
						}
					}
					if (existing == null) {
						ignoreList.add(new DeviceUpgradeHelper.IgnoredVersion(sid, 1, version));
					} else {
						existing.version = version;
					}
					String json = gson.toJson(ignoreList);
					helper.ignoreVerPref.setValue(DeviceUpgradeHelper.propertyRefs[0], json);
				}
			}
		}
		it.dismiss();
		return Unit.INSTANCE;
	}

	public final HomGarBaseActivity activity;
	public final DeviceUpgradeHelper helper;
	public final String mid;
	public final int sin;
	public final String version;
	public final int upgradeType;
}
