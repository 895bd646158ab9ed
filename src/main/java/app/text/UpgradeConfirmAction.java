/*
 * Runs when the user confirms the upgrade prompt. It sends the update command through
 * DeviceUpgradeHelper.doSoftUpdate, except for a sub device whose main device has model code 0,
 * where the success callback is invoked directly without a request.
 */
package app.text;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class UpgradeConfirmAction extends Lambda implements Function1 {
	public UpgradeConfirmAction(int sin, DeviceUpgradeHelper helper, String mid, Function0<Unit> callback, int upgradeType) {
		super(1);
		this.sin = sin;
		this.helper = helper;
		this.mid = mid;
		this.callback = callback;
		this.upgradeType = upgradeType;
	}

	@Override
	public final Object invoke(Object o) {
		HintDialog it = (HintDialog) o;
		Intrinsics.checkNotNullParameter(it, "it");
		if (sin == 0) {
			DeviceUpgradeHelper.doSoftUpdate(helper, mid, sin, it, callback);
		} else {
			MainDevice md = Business.INSTANCE.getMainDevice(mid);
			if (md != null && md.getModelCode() == 0) {
				callback.invoke();
			} else {
				DeviceUpgradeHelper.doSoftUpdate(helper, mid, sin, it, callback);
			}
		}

		// For type 2 the dialog is left open here; any other type dismisses it right after the
		// update is sent or the callback runs.
		if (upgradeType != 2) {
			it.dismiss();
		}
		return Unit.INSTANCE;
	}

	public final DeviceUpgradeHelper helper;
	public final Function0<Unit> callback;
	public final int upgradeType;
	public final int sin;
	public final String mid;
}
