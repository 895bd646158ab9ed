/*
 * Turns the platform radio group's checked button into a numeric code for the fragment's
 * setPlatform: the formal button gives 0, the test button 1 and the dev button 2.
 */
package app.home.actions;

import android.widget.RadioGroup;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.ui.fragment.AppConfigFragment;

import kotlin.jvm.internal.Intrinsics;

public final class AppConfigPlatformRadioListener implements RadioGroup.OnCheckedChangeListener {
    /**
     * Set once in the constructor and read on every change; the listener keeps no other state.
     */
    public final AppConfigFragment appConfigFragment;

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        AppConfigFragment appConfigFragment = this.appConfigFragment;
        AppConfigFragment.Companion companion = AppConfigFragment.Companion;
        Intrinsics.checkNotNullParameter(appConfigFragment, "this$0");
        // The codes do not follow the order of the cases, so a new button needs its own explicit
        // case and code; any id not listed leaves the platform unchanged.
        switch (i) {
            case R.id.rbPlatformDev:
                appConfigFragment.setPlatform(2);
                return;
            case R.id.rbPlatformFormal:
                appConfigFragment.setPlatform(0);
                return;
            case R.id.rbPlatformTest:
                appConfigFragment.setPlatform(1);
                return;
            default:
        }
    }

    public AppConfigPlatformRadioListener(AppConfigFragment appConfigFragment) {
        this.appConfigFragment = appConfigFragment;
    }
}
