package com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class DismissThenReloadListener extends Lambda implements Function1 {
    public final HCS666FRF_XStyleFragment fragment;

    public DismissThenReloadListener(HCS666FRF_XStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        // The dialog argument is ignored; all handling is left to the fragment's static
        // saveChanges.
        HCS666FRF_XStyleFragment.Companion.saveChanges(this.fragment);
        return Unit.INSTANCE;
    }
}
