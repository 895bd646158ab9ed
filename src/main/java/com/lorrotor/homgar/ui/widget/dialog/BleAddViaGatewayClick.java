/*
 * Click handler for the device-add type dialog. It passes the constant 2 to the one-argument
 * listener and then dismisses the dialog, in the same way BleAddDirectClick passes 1.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class BleAddViaGatewayClick extends Lambda implements Function1 {
    public final BleDeviceAddTypeDialog.DialogBuilder builder;
    public final Function1<Integer, Unit> listener;

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter(obj, "it");
        // The listener runs first, and the dialog is dismissed only after it returns.
        this.listener.invoke(2);
        this.builder.dialog.dismiss();
        return Unit.INSTANCE;
    }

    public BleAddViaGatewayClick(Function1<? super Integer, Unit> listener, BleDeviceAddTypeDialog.DialogBuilder dialogBuilder) {
        super(1);
        this.listener = (Function1<Integer, Unit>) listener;
        this.builder = dialogBuilder;
    }
}
