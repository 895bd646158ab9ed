/*
 * Runs the device firmware upgrade flow. startUpgrade asks the server for a soft-update for the
 * main device (sin 0), or for a sub device looked up by mid and sin, and hands the response to
 * SoftUpdateResponseHandler. showUpgradeDialog shows a prompt that cannot be cancelled. Its
 * confirm button runs UpgradeConfirmAction, which calls back into doSoftUpdate, and its cancel
 * button runs IgnoreConfirmAction. Ignored versions are kept as a JSON list of IgnoredVersion in
 * ignoreVerPref, read through getIgnoreStr with propertyRefs[0] as the delegate key.
 */
package app.text;

import text.StringKey;

import android.annotation.SuppressLint;

import app.device.CallbackHandler;
import app.device.TaggedCallbackAdapter;
import app.device.ResultHandler;
import app.handler.ResponseSuccessHandler;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.lorrotor.homgar.ui.widget.dialog.HintDialogAccept;

import app.ui.ClickBinder;
import io.reactivex.Observable;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.reflect.KProperty;

public final class DeviceUpgradeHelper {
	/**
	 * Holds the single property reference that must be passed to ignoreVerPref.getValue and
	 * setValue; IgnoreConfirmAction uses the same entry when it writes the list back.
	 */
	public static final KProperty<Object>[] propertyRefs;
	public final String tag = DeviceUpgradeHelper.class.getSimpleName();
	/**
	 * Stores the ignored-version list as a JSON array; the empty-string default means nothing has
	 * been ignored yet.
	 */
	public final PreferenceDelegate ignoreVerPref = new PreferenceDelegate<>("ble_device_ignore_ver", "");
	/**
	 * Last dialog built by showUpgradeDialog; it is checked there so that a second call while it
	 * is showing does nothing.
	 */
	public HintDialog hintDialog;

	// Property reference backing the ignoreStr preference delegate
	static {
		KProperty[] refs = new KProperty[1];
		MutablePropertyReference1Impl property = new MutablePropertyReference1Impl(DeviceUpgradeHelper.class, "ignoreStr", "getIgnoreStr()Ljava/lang/String;", 0);
		refs[0] = property;
		propertyRefs = refs;
	}

	/**
	 * Sends the update command for mid and sin. Success goes to ResponseSuccessHandler together
	 * with updateSuc and the dialog; errors go to a TaggedCallbackAdapter bound to this helper.
	 */
	public static final void doSoftUpdate(DeviceUpgradeHelper helper, String mid, int sin, HintDialog dialog, Function0 updateSuc) {
		Observable single = BaseObservableKt.configuration(ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken())
				.doDeviceSoftUpdate(mid, sin));
		ResponseSuccessHandler onSuccess = new ResponseSuccessHandler(updateSuc, 6, dialog);
		TaggedCallbackAdapter onError = new TaggedCallbackAdapter(helper, 18);
		single.subscribe(onSuccess, onError);
	}

	@SuppressLint("CheckResult")
	public final void startUpgrade(final String mid, final int sin,
	                               final HomGarBaseActivity mContext,
	                               final Function0<Unit> updateSuc) {
		Business business = Business.INSTANCE;
		HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(business.getMToken());
		// sin 0 means the main device itself, queried by mid; any other sin is a sub device, which
		// is queried by its sid instead.
		if (sin == 0) {
			Observable single = BaseObservableKt.configuration(client.getDeviceSoftUpdate(mid));
			single.subscribe(
					new SoftUpdateResponseHandler(this, null, mid, sin, mContext, updateSuc),
					new ResultHandler(this, 15)
			);
		} else {
			SubDevice sd = business.getSubDevice(mid, sin);
			// If no sub device matches mid and sin, no request is sent and updateSuc is never
			// reached.
			if (sd != null) {
				Observable single = BaseObservableKt.configuration(client.getSubDeviceSoftUpdate(sd.getSid()));
				single.subscribe(
						new SoftUpdateResponseHandler(this, sd, mid, sin, mContext, updateSuc),
						new CallbackHandler(this, 19)
				);
			}
		}

	}
	public final void showUpgradeDialog(String mid, int sin, HomGarBaseActivity mContext, int type, String ver, Function0<Unit> updateSuc) {
		String cancel, content;
		// Keeps prompts from stacking when this is called again while one is already open.
		if (hintDialog != null && hintDialog.isShowing()) {
			return;
		}
		// type 2 is the case where cancel leaves the screen instead of ignoring. Type 2 gets the
		// exit-upgrade button and the remind hint; any other type gets the ignore button and the
		// ignore hint.
		if (type == 2) {
			cancel = TextManager.TextLookup.getText(StringKey.BUTTON_EXIT_UPGRADE);
		} else {
			cancel = TextManager.TextLookup.getText(StringKey.BUTTON_IGNORE);
		}
		if (type == 2) {
			content = TextManager.TextLookup.getText(StringKey.DEVICE_UPGRADE_REMIND_HINT);
		} else {
			content = TextManager.TextLookup.getText(StringKey.DEVICE_UPGRADE_REMIND_IGNORE_HINT);
		}


		HintDialog.DialogBuilder builder = new HintDialog.DialogBuilder(mContext.getHostContext());
		builder.setHintText(content);
		builder.setCancelListener(cancel, new IgnoreConfirmAction(type, mContext, sin, this, mid, ver));
		String confirmBtnTxt = TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT);
		UpgradeConfirmAction confirmAction = new UpgradeConfirmAction(sin, this, mid, updateSuc, type);
		builder.dialog.confirmButton.setText(confirmBtnTxt);
		ClickBinder.bind(builder.dialog.confirmButton, new HintDialogAccept(builder, confirmAction));
		// Back press and outside taps are both disabled, so the user must choose one of the two
		// buttons.
		builder.dialog.setCancelable(false);
		builder.dialog.setCanceledOnTouchOutside(false);
		// fitHintGravity returns the built dialog, which is null-checked before it is shown.
		hintDialog = builder.fitHintGravity(false);
		if (hintDialog != null) {
			hintDialog.show();
		}
	}

	public final String getIgnoreStr() {
		// Returns the stored JSON text; IgnoreConfirmAction parses it only when it is non-empty.
		return (String) ignoreVerPref.getValue(propertyRefs[0]);
	}

	/**
	 * One ignored-version entry, serialized by Gson into the preference list. Type 0 marks a main
	 * device keyed by mid; type 1 marks a sub device keyed by sid.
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
			if (!Intrinsics.areEqual(this.id, other.id)) return false;
			if (this.type != other.type) return false;
			if (!Intrinsics.areEqual(this.version, other.version)) return false;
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
			// Combines id, type and version with multiplier 31, the same three fields that equals
			// compares, so equal entries hash alike.
			int result = this.id.hashCode();
			result = result * 31 + this.type;
			result = result * 31 + this.version.hashCode();
			return result;
		}

		public IgnoredVersion(String id, int type, String version) {
			Intrinsics.checkNotNullParameter(id, "id");
			Intrinsics.checkNotNullParameter(version, "version");
			this.id = id;
			this.type = type;
			this.version = version;
		}
	}
}
