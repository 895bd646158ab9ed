/*
 * Each code drives one UI step on its target. It can finish the settings fragment's hosting
 * activity, refresh warning views, pop back to MainFragment, show the selected timezone or the
 * login country prefix. Code 5 instead waits one second and then posts a refresh to the
 * connector's activity. Nothing here switches threads except code 5, so the caller chooses where
 * the other cases run.
 */
package app.ui.adapter2;

import android.widget.TextView;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.bean.Timezone;
import com.lorrotor.homgar.ui.fragment.MainFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.WarningSettingsFragment;
import com.lorrotor.homgar.ui.fragment.home.HomeManagementFragment;
import com.lorrotor.homgar.ui.fragment.home.TimezoneFragment;
import com.lorrotor.homgar.ui.fragment.login.LoginFragment;
import com.qmuiteam.qmui.arch.QMUIFragment;

import app.activity.ReactViewUtils;
import app.text.BleDeviceConnector;

/**
 * One runnable for several UI tasks. The code picks the case, and target must have the matching
 * type or the cast throws ClassCastException. Any code other than 0 to 5 does nothing.
 */
public final class UiTaskRunnable implements Runnable {
    public final Object target;
    public final int code;

    public UiTaskRunnable(Object object, int code) {
        this.code = code;
        this.target = object;
    }

    @Override
    public final void run() {
        switch(this.code) {
            case 0: {
                ControllerSettingsFragment fragment = (ControllerSettingsFragment) this.target;
                // The activity is finished only when the helper finds one; a null result makes
                // this case do nothing.
                HomGarBaseActivity activity = ReactViewUtils.getHomGarActivity(fragment);
                if(activity != null) {
                    activity.finish();
                }
                break;
            }
            case 1: {
                WarningSettingsFragment fragment = (WarningSettingsFragment) this.target;
                fragment.refreshViews();
                break;
            }
            case 2: {
                // The back stack is popped to the MainFragment entry.
                QMUIFragment fragment = (HomeManagementFragment) this.target;
                fragment.popBackStack(MainFragment.class);
                break;
            }
            case 3: {
                TimezoneFragment fragment = (TimezoneFragment) this.target;
                TextView view = fragment.tvTimezoneName;
                Timezone timezone = fragment.selectedTimezone;
                // A null selected timezone clears the text instead of leaving the previous value.
                view.setText(timezone != null ? timezone.getZone() : null);
                break;
            }
            case 4: {
                LoginFragment fragment = (LoginFragment) this.target;
                // The text is updated only while the fragment is resumed; otherwise the call does
                // nothing.
                if(fragment.isResumed()) {
                    TextView view = fragment.countryText;
                    Business business = Business.INSTANCE;
                    // The country's area name and code are joined with " +", for example area
                    // "Area" and code 44 show "Area +44".
                    view.setText(business.getCountry().getAreaName() + " +" + business.getCountry().getCode());
                }
                break;
            }
            case 5: {
                BleDeviceConnector connector = (BleDeviceConnector) this.target;
                try {
                    // This blocks whichever thread runs it for one second before the refresh is
                    // posted.
                    Thread.sleep(1000L);
                }
                catch(InterruptedException e) {
                    // An interrupt during the sleep leaves run through this rethrow, so the
                    // refresh below is never posted.
                    throw sneakyThrow(e);
                }
                // The refresh, created with code 25, is queued to the activity's UI thread rather
                // than run on this thread.
                connector.activity.runOnUiThread(new androidx.activity.UiRefreshRunnable(connector, 25));
                break;
            }
        }
    }

    // rethrows a checked exception unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable itself is thrown. The
        // RuntimeException return type is never produced and only lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }
}
