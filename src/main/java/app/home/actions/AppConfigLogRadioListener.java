/*
 * Maps the log radio group's checked button onto the fragment's log flag: the off button passes
 * false to setLogFlag and the on button passes true.
 */
package app.home.actions;

import android.widget.RadioGroup;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.ui.fragment.AppConfigFragment;

import kotlin.jvm.internal.Intrinsics;

public final class AppConfigLogRadioListener implements RadioGroup.OnCheckedChangeListener {
    /**
     * The only state, set once in the constructor; every check change acts on this same fragment.
     */
    public final AppConfigFragment appConfigFragment;

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        AppConfigFragment appConfigFragment = this.appConfigFragment;
        AppConfigFragment.Companion companion = AppConfigFragment.Companion;
        // Throws at once if the held fragment is null, so no flag is set in that case.
        Intrinsics.checkNotNullParameter(appConfigFragment, "this$0");
        // An id other than the two log buttons falls to default and leaves the flag as it was.
        switch (i) {
            case R.id.rbLogOff:
                appConfigFragment.setLogFlag(false);
                return;
            case R.id.rbLogOn:
                appConfigFragment.setLogFlag(true);
                return;
            default:
        }
    }

    public AppConfigLogRadioListener(AppConfigFragment appConfigFragment) {
        this.appConfigFragment = appConfigFragment;
    }
}
