/*
 * Dialog callback for the feedback screen that completes the fragment's pending value callback
 * with a null result when the dialog button fires. It runs the same steps as the clear callback in
 * this package.
 */
package app.home.actions;

import android.webkit.ValueCallback;

import com.lorrotor.homgar.ui.fragment.FeedbackFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Dialog action that answers the fragment's pending file path callback with null.
 */
public final class FeedbackDialogResetCallback extends Lambda implements Function1 {

    public final FeedbackFragment fragment;

    public FeedbackDialogResetCallback(FeedbackFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        HintDialog it = (HintDialog) o;
        Intrinsics.checkNotNullParameter(it, "it");
        ValueCallback callback = fragment.getFilePathCallback();
        // When the fragment holds no callback the action just returns Unit, and the fragment's
        // field is left as it was.
        if (callback != null) {
            callback.onReceiveValue(null);
        }
        return Unit.INSTANCE;
    }
}
