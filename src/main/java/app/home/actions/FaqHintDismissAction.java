/*
 * Run with the hint dialog, it sends null to the fragment's file-path callback, ending the pending
 * file selection with nothing chosen, and returns Unit.
 */
package app.home.actions;

import android.net.Uri;
import android.webkit.ValueCallback;

import com.lorrotor.homgar.ui.fragment.FaqFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FaqHintDismissAction extends Lambda implements Function1 {
    public final FaqFragment faqFragment;

    @Override
    public final Object invoke(Object obj) {
        // Only checked for null and type; the dialog is neither used nor dismissed here.
        Intrinsics.checkNotNullParameter((HintDialog) obj, "it");
        ValueCallback<Uri[]> valueCallback = faqFragment.getFilePathCallback();
        // A null callback is skipped, so running this twice only delivers to whatever callback the
        // fragment holds each time.
        if (valueCallback != null) {
            valueCallback.onReceiveValue(null);
        }
        return Unit.INSTANCE;
    }

    public FaqHintDismissAction(FaqFragment faqFragment) {
        super(1);
        this.faqFragment = faqFragment;
    }
}
