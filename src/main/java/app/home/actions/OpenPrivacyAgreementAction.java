/*
 * Callback that receives a numeric page type and opens the privacy and agreement fragment inside
 * the web activity. The type is passed along in a bundle built by CommonUtils.createIntBundle with
 * the key "type".
 */
package app.home.actions;

import android.os.Bundle;

import com.lorrotor.homgar.ui.activity.WebActivity;
import com.lorrotor.homgar.ui.fragment.HomeFragment;
import com.lorrotor.homgar.ui.fragment.PrivacyAndAgreementFragment;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;

import app.dialog.CommonUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Action that opens the privacy/agreement page in a web activity for the given type.
 */
public final class OpenPrivacyAgreementAction extends Lambda implements Function1 {

    public final HomeFragment fragment;

    public OpenPrivacyAgreementAction(HomeFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        // The argument must be a Number, or the cast throws. A Long or Double is narrowed by
        // intValue, so 2.7 becomes 2.
        Bundle bundle = CommonUtils.createIntBundle("type", ((Number) o).intValue());
        HomeFragment homeFragment = fragment;
        // The intent is built from the app context, and the fragment itself starts the activity.
        homeFragment.startActivity(QMUIFragmentActivity.intentOf(homeFragment.getAppContext(), WebActivity.class, PrivacyAndAgreementFragment.class, bundle));
        return Unit.INSTANCE;
    }
}
