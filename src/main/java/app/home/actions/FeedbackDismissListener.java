/*
 * A dismiss listener shared by two fragment types, picked by kind: kind 0 casts the stored
 * fragment to FeedbackCreateFragment and uses its file chooser callback, any other kind casts it
 * to FeedbackFragment and uses its file path callback. In both cases null is sent only when the
 * shared cancel flag is true at dismissal.
 */
package app.home.actions;

import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.lorrotor.homgar.base.BaseFragment;
import com.lorrotor.homgar.ui.fragment.FeedbackCreateFragment;
import com.lorrotor.homgar.ui.fragment.FeedbackFragment;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class FeedbackDismissListener implements DialogInterface.OnDismissListener {
    /**
     * Must agree with the fragment's real type: 0 with a FeedbackCreateFragment, any other value
     * with a FeedbackFragment, or the cast throws ClassCastException.
     */
    public final int kind;
    /**
     * Shared mutable flag; its value when the dialog closes decides whether null is sent.
     */
    public final Ref.BooleanRef cancelChoose;
    public final BaseFragment fragment;

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (kind) {
            case 0:
                Ref.BooleanRef booleanRef = this.cancelChoose;
                FeedbackCreateFragment feedbackCreateFragment = (FeedbackCreateFragment) this.fragment;
                Intrinsics.checkNotNullParameter(booleanRef, "$isCancelChoose");
                Intrinsics.checkNotNullParameter(feedbackCreateFragment, "this$0");
                // A false flag leaves the callback untouched; a true flag with no callback held
                // also sends nothing.
                if (booleanRef.element) {
                    ValueCallback<Uri[]> valueCallback = feedbackCreateFragment.getFileChooserCallback();
                    if (valueCallback != null) {
                        valueCallback.onReceiveValue(null);
                    }
                    return;
                }
                return;
            default:
                Ref.BooleanRef booleanRef2 = this.cancelChoose;
                FeedbackFragment feedbackFragment = (FeedbackFragment) this.fragment;
                int i2 = FeedbackFragment.REQUEST_CODE;
                Intrinsics.checkNotNullParameter(booleanRef2, "$isCancelChoose");
                Intrinsics.checkNotNullParameter(feedbackFragment, "this$0");
                // Same rule as kind 0, but applied to the FeedbackFragment's file path callback.
                if (booleanRef2.element) {
                    ValueCallback<Uri[]> valueCallback2 = feedbackFragment.getFilePathCallback();
                    if (valueCallback2 != null) {
                        valueCallback2.onReceiveValue(null);
                    }
                    return;
                }
                return;
        }
    }

    /**
     * Arguments arrive as flag, fragment, kind; the fragment is kept as BaseFragment and narrowed
     * only inside onDismiss.
     */
    public FeedbackDismissListener(Ref.BooleanRef booleanRef, BaseFragment baseFragment, int i) {
        this.kind = i;
        this.cancelChoose = booleanRef;
        this.fragment = baseFragment;
    }
}
