/*
 * Handles the confirm click of the agreement dialog. It closes the dialog and then passes the
 * version string of the builder's agreement update to the listener.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import com.lorrotor.homgar.bean.AgreementUpdate;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class AgreementConfirmClick extends Lambda implements Function1 {
    public final AgreementDialog.DialogBuilder builder;
    public final Function1<String, Unit> listener;

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter(obj, "it");
        // The dismiss comes first, so the callback runs with the dialog already closed.
        this.builder.dialog.dismiss();
        Function1<String, Unit> callback = this.listener;
        AgreementUpdate agreementUpdate = this.builder.getAgreementUpdate();
        // With no AgreementUpdate, or with a null version, the listener still gets a value: the
        // empty string, never null.
        String version = agreementUpdate != null ? agreementUpdate.getVersion() : null;
        if (version == null) {
            version = "";
        }
        callback.invoke(version);
        return Unit.INSTANCE;
    }

    public AgreementConfirmClick(AgreementDialog.DialogBuilder dialogBuilder, Function1<? super String, Unit> listener) {
        super(1);
        this.builder = dialogBuilder;
        this.listener = (Function1<String, Unit>) listener;
    }
}
