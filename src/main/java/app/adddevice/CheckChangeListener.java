/*
 * Checkbox listener shared by two screens, with mode picking the host. Mode 0 gates the add-device
 * step's next button, and any other mode passes the checked state to a login fragment.
 */
package app.adddevice;

import android.widget.CompoundButton;

import com.lorrotor.homgar.base.BaseMvpFragment;
import com.lorrotor.homgar.bean.AddDeviceStep;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceStepFragment;
import com.lorrotor.homgar.ui.fragment.login.LoginFragment;

import kotlin.reflect.KProperty;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final BaseMvpFragment fragment;

    public CheckChangeListener(BaseMvpFragment aFragment, int type) {
        this.mode = type;
        this.fragment = aFragment;
    }

    @Override public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
        switch (this.mode) {
            case 0:
                // The constructor accepts any BaseMvpFragment, so mode must match the fragment's
                // real type or this cast throws ClassCastException.
                AddMainDeviceStepFragment host0 = (AddMainDeviceStepFragment) this.fragment;
                int i = AddMainDeviceStepFragment.DEFAULT_INDEX;
                AddDeviceStep AddDevice = host0.currentStep;
                if (AddDevice != null) {
                    // Next is enabled unless the step requires its checkbox and the box is
                    // unchecked: with the requirement on and the box unchecked, !true || false
                    // gives false. A null step leaves the button as it was.
                    host0.nextButton.setEnabled(!AddDevice.getCheckbox().getEnable() || isChecked);
                    return;
                }
                return;
            default:
                LoginFragment host = (LoginFragment) this.fragment;
                host.setHasCheck(isChecked);
        }
    }
}
