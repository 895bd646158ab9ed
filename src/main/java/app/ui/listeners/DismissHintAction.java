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
 * Writes false to the fragment's showNotifyStore preference. The dialog passed in is not dismissed
 * here.
 */
public final class DismissHintAction extends Lambda implements Function1<HintDialog, Unit> {
    public final SpHomeFragment fragment;

    public DismissHintAction(final SpHomeFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public Unit invoke(final HintDialog hintDialog) {
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        final PreferenceDelegate showNotifyStore = this.fragment.showNotifyStore;
        final KProperty<Object>[] delegatedProperties = SpHomeFragment.delegatedProperties;
        // Slot 3 of SpHomeFragment's delegated properties is the entry for this preference.
        // Reordering those properties breaks this index.
        showNotifyStore.setValue(delegatedProperties[3], false);
        return Unit.INSTANCE;
    }
}
