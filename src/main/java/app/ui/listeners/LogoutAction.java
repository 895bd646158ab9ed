/*
 * No-argument callback that calls Business.INSTANCE.exit(false) and then starts LoginActivity from
 * the home fragment. Last, it finishes the hosting activity, so the home screen is not left
 * beneath the login screen.
 */
package app.ui.listeners;

import android.content.Context;
import android.content.Intent;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.base.BaseFragment;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpHomeFragment;
import com.lorrotor.homgar.ui.activity.LoginActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class LogoutAction extends Lambda<Unit> implements Function0<Unit> {
    public final SpHomeFragment fragment;

    public LogoutAction(final SpHomeFragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public Unit invoke() {
        Business.INSTANCE.exit(false);
        final BaseFragment fragment = this.fragment;
        final BaseFragment baseFragment = this.fragment;
        final SpHomeFragment.Companion companion = SpHomeFragment.Companion;
        final Context context = baseFragment.getAppContext();
        fragment.startActivity(new Intent(context, LoginActivity.class));
        // requireActivity throws IllegalStateException if the fragment is no longer attached. By
        // then the login activity has already been started.
        this.fragment.requireActivity().finish();
        return Unit.INSTANCE;
    }
}
