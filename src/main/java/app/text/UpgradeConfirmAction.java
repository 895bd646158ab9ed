package app.text;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

public final class UpgradeConfirmAction extends qi.j_2 implements pi.l_2 {
	public UpgradeConfirmAction(int sin, DeviceUpgradeHelper helper, String mid, pi.a_2<fi.m_2> callback, int upgradeType) {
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
		qi.i_2.f(it, "it");
		if (sin == 0) {
			DeviceUpgradeHelper.doSoftUpdate(helper, mid, sin, it, callback);
		} else {
			MainDevice md = Business.INSTANCE.getMainDevice(mid);
			// A main device with model code 0 skips the request and calls the callback directly. A
			// missing main device still sends the request.
			if (md != null && md.getModelCode() == 0) {
				callback.invoke();
			} else {
				DeviceUpgradeHelper.doSoftUpdate(helper, mid, sin, it, callback);
			}
		}

		// Type 2 keeps the dialog open after confirm.
		if (upgradeType != 2) {
			it.dismiss();
		}
		return fi.m_2.a;
	}

	public final DeviceUpgradeHelper helper;
	public final pi.a_2<fi.m_2> callback;
	public final int upgradeType;
	public final int sin;
	public final String mid;
}
