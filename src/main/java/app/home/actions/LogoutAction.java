/*
 * No-argument callback that ends the session through the shared Business object and opens the
 * login screen from the app context. It then finishes the hosting activity, so the home screen is
 * not left beneath the login screen.
 */
package app.home.actions;

import android.content.Intent;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.ui.activity.LoginActivity;
import com.lorrotor.homgar.ui.fragment.HomeFragment;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Action that exits the current session and navigates to the login screen.
 */
public final class LogoutAction extends Lambda implements Function0 {

    public final HomeFragment fragment;

    public LogoutAction(HomeFragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke() {
        Business.INSTANCE.exit(false);
        HomeFragment homeFragment = fragment;
        homeFragment.startActivity(new Intent(homeFragment.getAppContext(), LoginActivity.class));
        // requireActivity throws IllegalStateException if the fragment is no longer attached when
        // this runs. The login activity has already been started by then.
        fragment.requireActivity().finish();
        return Unit.INSTANCE;
    }
}
