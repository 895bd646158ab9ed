/*
 * Function object that turns a layout resource id into a View inflated against the given
 * RecyclerView, returned unattached so the list can add it itself.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FooterInflateFunction extends Lambda<View> implements Function1<Integer, View> {
    public final LayoutInflater inflater;
    public final ViewGroup parent;

    /**
     * attachToRoot is false, so the view gets the parent's layout params but is not added to it
     * here; a null result from inflate throws.
     */
    @Override
    public final View invoke(Integer layoutId) {
        int intValue = ((Number) layoutId).intValue();
        View inflate = this.inflater.inflate(intValue, this.parent, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "mInflater.inflate(layoutId, parent, false)");
        return inflate;
    }

    public FooterInflateFunction(LayoutInflater layoutInflater, RecyclerView recyclerView) {
        super(1);
        this.inflater = layoutInflater;
        this.parent = recyclerView;
    }
}
