package app.text;

import android.annotation.SuppressLint;

import app.device.CallbackHandler;
import app.device.FailureHandler;
import app.device.MultiResultHandler;
import app.device.ResultHandler;
import app.handler.UpdateSuccessHandler;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.lorrotor.homgar.ui.widget.dialog.HintDialogAccept;

import ui.ClickBinder;

public final class DeviceUpgradeHelper {
	/**
	 * Index 0 is the property passed to ignoreVerPref on every read and write, including the
	 * writes made from IgnoreConfirmAction.
	 */
	public static final wi.j_2<Object>[] propertyRefs;
	public final String tag = DeviceUpgradeHelper.class.getSimpleName();
	public final PreferenceDelegate ignoreVerPref = new PreferenceDelegate<>("ble_device_ignore_ver", "");
	public HintDialog hintDialog;

	// Property reference backing the ignoreStr preference delegate
	static {
		wi.j_2[] refs = new wi.j_2[1];
		qi.n_2 property = new qi.n_2(DeviceUpgradeHelper.class, "ignoreStr", "getIgnoreStr()Ljava/lang/String;");
		refs[0] = property;
		propertyRefs = refs;
	}

	/**
	 * The dialog and updateSuc go to the success handler, so the caller decides whether the dialog
	 * stays open while the request runs.
	 */
	public static final void doSoftUpdate(DeviceUpgradeHelper helper, String mid, int sin, HintDialog dialog, pi.a_2 updateSuc) {
		ih.g_2 single = BaseObservableKt.configuration(ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken())
				.doDeviceSoftUpdate(mid, sin));
		UpdateSuccessHandler onSuccess = new UpdateSuccessHandler(updateSuc, 6, dialog);
		FailureHandler onError = new FailureHandler(helper, 18);
		single.a(new rh.c<>(onSuccess, onError));
	}

	@SuppressLint("CheckResult")
	public final void startUpgrade(final String mid, final int sin,
	                               final HomGarBaseActivity mContext,
	                               final pi.a_2<fi.m_2> updateSuc) {
		Business business = Business.INSTANCE;
		HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(business.getMToken());
		// A sin of 0 means the main device, queried by mid. Any other value means a sub-device,
		// queried by its sid.
		if (sin == 0) {
			ih.g_2 single = BaseObservableKt.configuration(client.getDeviceSoftUpdate(mid));
			single.a(new rh.c<>(
					new MultiResultHandler(this, mid, sin, mContext, updateSuc, 1),
					new ResultHandler(this, 15)
			));
		} else {
			SubDevice sd = business.getSubDevice(mid, sin);
			// An unknown sub-device sends no request, so no dialog appears and updateSuc is never
			// called.
			if (sd != null) {
				ih.g_2 single = BaseObservableKt.configuration(client.getSubDeviceSoftUpdate(sd.getSid()));
				single.a(new rh.c<>(
						new SoftUpdateResponseHandler(this, sd, mid, sin, mContext, updateSuc),
						new CallbackHandler(this, 19)
				));
			}
		}

	}
	public final void showUpgradeDialog(String mid, int sin, HomGarBaseActivity mContext, int type, String ver, pi.a_2<fi.m_2> updateSuc) {
		String cancel, content;
		// Only one prompt is shown at a time. A call made while one is showing is dropped, along
		// with its updateSuc.
		if (hintDialog != null && hintDialog.isShowing()) {
			return;
		}
		// With type 2, cancel finishes the activity instead of ignoring the version, and confirm
		// leaves the dialog open.
		if (type == 2) {
			cancel = TextLookup.Companion.getText(StringKey.BUTTON_EXIT_UPGRADE);
		} else {
			cancel = TextLookup.Companion.getText(StringKey.BUTTON_IGNORE);
		}
		if (type == 2) {
			content = TextLookup.Companion.getText(StringKey.DEVICE_UPGRADE_REMIND_HINT);
		} else {
			content = TextLookup.Companion.getText(StringKey.DEVICE_UPGRADE_REMIND_IGNORE_HINT);
		}


		HintDialog.DialogBuilder builder = new HintDialog.DialogBuilder(mContext.getHostContext());
		builder.setHintText(content);
		builder.setCancelListener(cancel, new IgnoreConfirmAction(type, mContext, sin, this, mid, ver));
		String confirmBtnTxt = TextLookup.Companion.getText(StringKey.BUTTON_CONFIRM_TEXT);
		UpgradeConfirmAction confirmAction = new UpgradeConfirmAction(sin, this, mid, updateSuc, type);
		builder.dialog.confirmButton.setText(confirmBtnTxt);
		ClickBinder.bind(builder.dialog.confirmButton, new HintDialogAccept(builder, confirmAction));
		// Back presses and outside taps are disabled so the user must choose one of the two
		// buttons.
		builder.dialog.setCancelable(false);
		builder.dialog.setCanceledOnTouchOutside(false);
		hintDialog = builder.fitHintGravity(false);
		if (hintDialog != null) {
			hintDialog.show();
		}
	}

	public final String getIgnoreStr() {
		return (String) ignoreVerPref.getValue(propertyRefs[0]);
	}

	/**
	 * Type 0 entries are keyed by the main-device mid and type 1 entries by the sub-device sid.
	 */
	public static final class IgnoredVersion {
		public String id;
		public int type;
		public String version;

		@Override
		public final boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof IgnoredVersion)) return false;
			IgnoredVersion other = (IgnoredVersion) o;
			if (!qi.i_2.a(this.id, other.id)) return false;
			if (this.type != other.type) return false;
			if (!qi.i_2.a(this.version, other.version)) return false;
			return true;
		}

		@Override
		public final String toString() {
			StringBuilder builder = new StringBuilder("DeviceIgnoreVer(id=")
					.append(this.id)
					.append(", type=").append(this.type).append(", version=")
					.append(this.version).append(')');
			return builder.toString();
		}

		@Override
		public final int hashCode() {
			// Combines the same three fields as equals, with factor 31. version is mutable and
			// hashed, so changing it while the object sits in a hashed set loses the entry.
			int result = this.id.hashCode();
			result = result * 31 + this.type;
			result = result * 31 + this.version.hashCode();
			return result;
		}

		public IgnoredVersion(String id, int type, String version) {
			qi.i_2.f(id, "id");
			qi.i_2.f(version, "version");
			this.id = id;
			this.type = type;
			this.version = version;
		}
	}
}
