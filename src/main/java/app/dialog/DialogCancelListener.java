/*
 * Adapts a Kotlin no-argument function to a dialog cancel listener. Each cancel invokes the stored
 * function, and a null function fails the check with an exception before any call.
 */
package app.dialog;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final Function0 cancelAction;

    @Override
    public void onCancel(DialogInterface p1) {
        Function0 listener = this.cancelAction;
        Intrinsics.checkNotNullParameter(listener, "$listener");
        listener.invoke();
    }

    public DialogCancelListener(Function0 cancelAction) {
        this.cancelAction = cancelAction;
    }
}
