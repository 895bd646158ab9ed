/*
 * Function1 callback that takes a HintDialog, null-checks it, writes false through
 * SpHomeFragment.setShowNotifySettings, and returns Unit.
 */
package app.ui.listeners;

import com.lorrotor.homgar.smartPlus.ui.fragment.SpHomeFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.reflect.KProperty;

import app.text.PreferenceDelegate;

/**
 * Writes false to the fragment's showNotifySettings preference. The dialog passed in is not dismissed
 * here.
 */
public final class DismissHintAction extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final SpHomeFragment fragment;

    public DismissHintAction(final SpHomeFragment fragment) {
        // super(1) gives this Kotlin Lambda its arity, matching the single HintDialog parameter of
        // invoke.
        super(1);
        this.fragment = fragment;
    }

    @Override
    public Unit invoke(final HintDialog hintDialog) {
        // A null dialog throws here, before the setting is written.
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        this.fragment.setShowNotifySettings(false);
        return Unit.INSTANCE;
    }
}
