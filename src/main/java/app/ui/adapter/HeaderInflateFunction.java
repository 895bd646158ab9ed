/*
 * Function object that inflates a layout resource id into a View for the given RecyclerView parent
 * and returns it unattached.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HeaderInflateFunction extends Lambda<View> implements Function1<Integer, View> {
    public final LayoutInflater inflater;
    public final ViewGroup parent;

    /**
     * With attachToRoot false the parent only supplies layout params, and the RecyclerView stays
     * in charge of adding the view; a null inflate result throws.
     */
    @Override
    public final View invoke(Integer layoutId) {
        int intValue = ((Number) layoutId).intValue();
        View inflate = this.inflater.inflate(intValue, this.parent, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "mInflater.inflate(layoutId, parent, false)");
        return inflate;
    }

    public HeaderInflateFunction(LayoutInflater layoutInflater, RecyclerView recyclerView) {
        super(1);
        this.inflater = layoutInflater;
        this.parent = recyclerView;
    }
}
