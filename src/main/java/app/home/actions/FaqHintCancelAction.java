/*
 * A one-argument function, run with the hint dialog, that answers the fragment's pending file-path
 * callback with null so the page's file request ends with no files chosen; it returns Unit for
 * Kotlin callers.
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

public final class FaqHintCancelAction extends Lambda implements Function1 {
    public final FaqFragment faqFragment;

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a non-null HintDialog; otherwise the cast or the null check throws
        // before the callback is read.
        Intrinsics.checkNotNullParameter((HintDialog) obj, "it");
        ValueCallback<Uri[]> valueCallback = faqFragment.getFilePathCallback();
        // When the fragment holds no callback, nothing is sent.
        if (valueCallback != null) {
            valueCallback.onReceiveValue(null);
        }
        return Unit.INSTANCE;
    }

    public FaqHintCancelAction(FaqFragment faqFragment) {
        super(1);
        this.faqFragment = faqFragment;
    }
}
