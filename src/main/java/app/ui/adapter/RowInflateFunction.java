/*
 * Function object that inflates a row layout by resource id against the given RecyclerView and
 * returns the view without attaching it.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RowInflateFunction extends Lambda<View> implements Function1<Integer, View> {
    public final LayoutInflater inflater;
    public final ViewGroup parent;

    /**
     * Inflating with attachToRoot false gives the view the parent's layout params while the
     * RecyclerView adds it later; a null inflate result throws.
     */
    @Override
    public final View invoke(Integer layoutId) {
        int intValue = ((Number) layoutId).intValue();
        View inflate = this.inflater.inflate(intValue, this.parent, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "mInflater.inflate(layoutId, parent, false)");
        return inflate;
    }

    public RowInflateFunction(LayoutInflater layoutInflater, RecyclerView recyclerView) {
        super(1);
        this.inflater = layoutInflater;
        this.parent = recyclerView;
    }
}
