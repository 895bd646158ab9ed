/*
 * Runs as a one-argument function on a Context and closes the sub-device binding step of the
 * add-device flow. When the fragment has a current sub-device, it either posts an event (for one
 * gateway model) or opens that sub-device's screen with a bundle of its identifiers. After that,
 * in every path that does not throw, it stops the countdown and finishes the add-device
 * activities. The fragment's countDownView must be bound before invoke.
 */
package app.adddevice;

import android.content.Context;
import android.os.Bundle;

import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.constant.ProductModel;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceFragment;
import com.lorrotor.homgar.ui.widget.CountDownProgress;

import app.activity.ReactViewUtils;
import navigation.DeviceNavigator;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DeviceBindingAction extends Lambda implements Function1 {
    /**
     * Fragment whose currentSubDevice, mainDeviceId and countDownView are read on each invoke;
     * this object holds it for its whole lifetime.
     */
    public final AddSubDeviceFragment fragment;

    public DeviceBindingAction(AddSubDeviceFragment addSubDeviceFragment) {
        // Arity 1 matches the single Context argument that invoke receives.
        super(1);
        this.fragment = addSubDeviceFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The argument must be a non-null Context. Another type throws ClassCastException, and
        // null throws from the parameter check.
        Intrinsics.checkNotNullParameter((Context) obj, "$this$runOnUiThread");
        AddSubDeviceFragment addSubDeviceFragment = this.fragment;
        SubDevice subDevice = addSubDeviceFragment.currentSubDevice;
        if (subDevice != null) {
            // A main device that the lookup does not find takes the navigation branch, as does any
            // other model code.
            MainDevice mainDevice = Business.INSTANCE.getMainDevice(addSubDeviceFragment.mainDeviceId);
            // The React Native screen handles newly bound sensors for this gateway model.
            if ((mainDevice == null || mainDevice.getModelCode() != ProductModel.RN_GATEWAY.getModelCode()) ? false : true) {
                EventMsg msg = UtilityHelper.createEventMsg("RnActivity");
                ViewUtilsKt.setActionAndPost(msg, Action.NOTIFY_RN_BOUND_SENSOR, msg);
            } else {
                Bundle bundle = new Bundle();
                String mid = subDevice.getMid();
                // A null or empty mid is filled from the fragment's mainDeviceId. This changes the
                // sub-device object that the fragment holds.
                if (mid == null || mid.length() == 0) {
                    subDevice.setMid(addSubDeviceFragment.mainDeviceId);
                }
                bundle.putString("id", subDevice.getAddrId());
                // port is fixed at 1 and new_device at true for each sub-device opened from here.
                bundle.putInt("port", 1);
                bundle.putInt("pCode", subDevice.getPcode());
                bundle.putBoolean("new_device", true);
                HomGarBaseActivity homGarActivity = ReactViewUtils.getHomGarActivity(addSubDeviceFragment);
                // Without a hosting activity, navigation is skipped, but the flow below still
                // stops the countdown and closes the add-device activities.
                if (homGarActivity != null) {
                    DeviceNavigator.navigateToDevice(homGarActivity, subDevice.getPcode(), subDevice.getModelCode(), bundle);
                }
            }
        }
        // Runs whether or not a sub-device was present, so a null currentSubDevice only closes the
        // flow.
        CountDownProgress countDownProgress = this.fragment.countDownView;
        if (countDownProgress != null) {
            countDownProgress.stopCountdown();
            // Navigation is requested before the add-device activities are finished. A null
            // countDownView throws first, so they are then not finished at all.
            HomgarApp.Companion.getInstance().finishAddDeviceActivities();
            return Unit.INSTANCE;
        }
        Intrinsics.throwUninitializedPropertyAccessException("countDownProgress");
        throw null;
    }
}
