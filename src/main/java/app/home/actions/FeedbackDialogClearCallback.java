package app.home.actions;

import android.webkit.ValueCallback;

import com.lorrotor.homgar.ui.fragment.FeedbackFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

/**
 * Dialog action that answers the fragment's pending file path callback with null.
 */
public final class FeedbackDialogClearCallback extends qi.j_2 implements pi.l_2 {

    public final FeedbackFragment fragment;

    public FeedbackDialogClearCallback(FeedbackFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        HintDialog it = (HintDialog) o;
        qi.i_2.f(it, "it");
        ValueCallback callback = fragment.filePathCallback;
        if (callback != null) {
            callback.onReceiveValue(null);
        }
        return fi.m_2.a;
    }
}
