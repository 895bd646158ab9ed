package com.lorrotor.homgar.ui.fragment.account;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import presenters.BindInfoPresenter;

/**
 * Confirm handler for the unbind hint dialog. It posts the fragment's bindType to userthirdUnbind
 * and only null-checks the dialog.
 */
public final class UnbindThirdPartyClick extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final BindInfoFragment this$0;

    public UnbindThirdPartyClick(BindInfoFragment bindInfoFragment) {
        super(1);
        this.this$0 = bindInfoFragment;
    }

    @Override
    public final Unit invoke(HintDialog it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // The presenter sends the unbind request; on success the cached user loses the bound
        // account and the screen closes.
        BindInfoPresenter presenter = this.this$0.getPresenter();
        presenter.unbind(this.this$0.bindType);
        return Unit.INSTANCE;
    }
}
