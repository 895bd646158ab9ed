/*
 * Registers push with the app instance, then opens MainActivity with MainFragment when hasHome is
 * true or CreateHomeFragment otherwise, and finishes the splash activity. The choice of first
 * fragment depends only on the hasHome flag captured at construction.
 */
package com.lorrotor.homgar.ui.activity;

import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.ui.fragment.MainFragment;
import com.lorrotor.homgar.ui.fragment.home.CreateHomeFragment;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class SplashNavigateAction extends Lambda implements Function0 {

    /**
     * Captured once when the action is built; later changes on the activity do not affect which
     * fragment opens.
     */
    public final boolean hasHome;

    public final SplashActivity activity;

    public SplashNavigateAction(SplashActivity splashActivity, boolean z) {
        super(0);
        this.hasHome = z;
        this.activity = splashActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Push registration runs before either navigation branch.
        HomgarApp.Companion.getInstance().registerPush();
        if (this.hasHome) {
            HomGarBaseActivity splashActivity = this.activity;
            // intentOf builds an intent for MainActivity with the given first fragment and null
            // arguments; both candidate fragments are registered in MainActivity_FragmentFinder.
            splashActivity.startActivity(QMUIFragmentActivity.intentOf(splashActivity.getHostContext(), MainActivity.class, MainFragment.class, null));
        } else {
            HomGarBaseActivity splashActivity2 = this.activity;
            splashActivity2.startActivity(QMUIFragmentActivity.intentOf(splashActivity2.getHostContext(), MainActivity.class, CreateHomeFragment.class, null));
        }
        // Runs after startActivity on both branches, closing the splash screen so Back does not
        // return to it.
        this.activity.finish();
        return Unit.INSTANCE;
    }
}
