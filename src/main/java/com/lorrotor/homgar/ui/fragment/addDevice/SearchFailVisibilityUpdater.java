/*
 * Switches the device-adding fragment to its search-failed state by hiding the auto-search device,
 * auto-search hint and Bluetooth layouts and showing the search-fail layout. It is invoked with a
 * Context receiver and returns Unit to fit Function1.
 */
package com.lorrotor.homgar.ui.fragment.addDevice;

import android.content.Context;
import android.view.View;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

public final class SearchFailVisibilityUpdater extends Lambda implements Function1 {
    public final ChooseAllDeviceFragment this$0;

    public SearchFailVisibilityUpdater(ChooseAllDeviceFragment chooseAllDeviceFragment) {
        super(1);
        this.this$0 = chooseAllDeviceFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        invoke((Context) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(Context $this$runOnUiThread) {
        Intrinsics.checkNotNullParameter($this$runOnUiThread, "$this$runOnUiThread");
        View autoSearchDevice = this.this$0.lyAutoSearchDevice;
        // Each layout field is checked in turn; a null one throws
        // UninitializedPropertyAccessException, so this must run only after the fragment has bound
        // its views, and a failure part-way leaves the earlier layouts already hidden.
        if (autoSearchDevice == null) {
            Intrinsics.throwUninitializedPropertyAccessException("lyAutoSearchDevice");
            throw null;
        }
        // 8 is View.GONE, so the hidden layouts take no space; the 0 below is View.VISIBLE.
        autoSearchDevice.setVisibility(8);
        View autoSearchHint = this.this$0.lyAutoSearchHint;
        if (autoSearchHint == null) {
            Intrinsics.throwUninitializedPropertyAccessException("lyAutoSearchHint");
            throw null;
        }
        autoSearchHint.setVisibility(8);
        View bluetooth = this.this$0.lyBluetooth;
        if (bluetooth == null) {
            Intrinsics.throwUninitializedPropertyAccessException("lyBluetooth");
            throw null;
        }
        bluetooth.setVisibility(8);
        View searchFail = this.this$0.lySearchFail;
        if (searchFail == null) {
            Intrinsics.throwUninitializedPropertyAccessException("lySearchFail");
            throw null;
        }
        searchFail.setVisibility(0);
    }
}
