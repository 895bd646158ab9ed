/*
 * Callback taking an Integer page type. It opens PrivacyAndAgreementFragment hosted in WebActivity
 * and passes the number in a Bundle under the key type.
 */
package app.ui.listeners;

import android.os.Bundle;

import app.dialog.CommonUtils;

import com.lorrotor.homgar.base.BaseFragment;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpHomeFragment;
import com.lorrotor.homgar.ui.activity.WebActivity;
import com.lorrotor.homgar.ui.fragment.PrivacyAndAgreementFragment;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class OpenPrivacyPageAction extends Lambda<Unit> implements Function1<Integer, Unit> {
    public final SpHomeFragment fragment;

    public OpenPrivacyPageAction(final SpHomeFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public Unit invoke(final Integer n) {
        final Bundle intBundle = CommonUtils.createIntBundle("type", n);
        final BaseFragment fragment = this.fragment;
        final SpHomeFragment.Companion companion = SpHomeFragment.Companion;
        // QMUIFragmentActivity.intentOf builds the Intent for WebActivity naming the fragment
        // class to show, with the bundle as that fragment's arguments. The app context is enough
        // here because the Intent is started through the fragment.
        fragment.startActivity(QMUIFragmentActivity.intentOf(fragment.getAppContext(), WebActivity.class, PrivacyAndAgreementFragment.class, intBundle));
        return Unit.INSTANCE;
    }
}
