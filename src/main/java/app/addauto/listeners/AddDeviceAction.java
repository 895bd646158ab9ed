/*
 * Zero-argument action that starts a permission request for adding one found device. invoke passes
 * the fragment's app context and a DeviceErrorAction, built from the same device and fragment, to
 * PermissionHelper.request. It returns Unit right after that call and does not wait for any
 * outcome.
 */
package app.addauto.listeners;

import com.lorrotor.homgar.base.BaseFragment;
import com.lorrotor.homgar.bean.BleAutoDeviceBean;
import com.lorrotor.homgar.ui.fragment.addDevice.addAuto.AddAutoMainFragment;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;

import permission.PermissionHelper;

public final class AddDeviceAction extends Lambda<Unit> implements Function0<Unit> {
    public final AddAutoMainFragment fragment;
    public final BleAutoDeviceBean $device;

    public AddDeviceAction(BleAutoDeviceBean bleAutoDeviceBean, AddAutoMainFragment addAutoMainFragment) {
        super(0);
        this.fragment = addAutoMainFragment;
        this.$device = bleAutoDeviceBean;
    }

    @Override
    public final Unit invoke() {
        BaseFragment baseFragment = this.fragment;
        AddAutoMainFragment.Companion companion = AddAutoMainFragment.Companion;
        PermissionHelper.request(baseFragment.getAppContext(), new DeviceErrorAction(this.$device, this.fragment));
        return Unit.INSTANCE;
    }
}
