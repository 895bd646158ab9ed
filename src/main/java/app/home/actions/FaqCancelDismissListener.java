/*
 * On dialog dismissal, reports a cancelled file choice to the fragment's pending file-path
 * callback, but only when the shared flag is true. The flag is a shared reference, so its value is
 * read at the moment the dialog closes, not when the listener is built.
 */
package app.home.actions;

import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.lorrotor.homgar.ui.fragment.FaqFragment;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class FaqCancelDismissListener implements DialogInterface.OnDismissListener {
    /**
     * Shared mutable flag; any holder of the same reference can change it until the dialog is
     * dismissed.
     */
    public final Ref.BooleanRef cancelChoose;
    public final FaqFragment faqFragment;

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        Ref.BooleanRef booleanRef = this.cancelChoose;
        FaqFragment faqFragment = this.faqFragment;
        int i = FaqFragment.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(booleanRef, "$isCancelChoose");
        Intrinsics.checkNotNullParameter(faqFragment, "this$0");
        // A false flag leaves the callback untouched; a true flag with no callback held also sends
        // nothing.
        if (booleanRef.element) {
            ValueCallback<Uri[]> valueCallback = faqFragment.getFilePathCallback();
            if (valueCallback != null) {
                // A null value tells the web view's file chooser that no files were picked.
                valueCallback.onReceiveValue(null);
            }
        }
    }

    public FaqCancelDismissListener(Ref.BooleanRef booleanRef, FaqFragment faqFragment) {
        this.cancelChoose = booleanRef;
        this.faqFragment = faqFragment;
    }
}
