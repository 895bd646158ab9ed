/*
 * Function object that inflates a layout resource id into a View parented by the given
 * RecyclerView, returned unattached for the list to add.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ViewInflateFunction extends Lambda<View> implements Function1<Integer, View> {
    public final LayoutInflater inflater;
    public final ViewGroup parent;

    /**
     * attachToRoot false applies the parent's layout params without adding the view, which is left
     * to the RecyclerView; a null inflate result throws.
     */
    @Override
    public final View invoke(Integer layoutId) {
        int intValue = ((Number) layoutId).intValue();
        View inflate = this.inflater.inflate(intValue, this.parent, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "mInflater.inflate(layoutId, parent, false)");
        return inflate;
    }

    public ViewInflateFunction(LayoutInflater layoutInflater, RecyclerView recyclerView) {
        super(1);
        this.inflater = layoutInflater;
        this.parent = recyclerView;
    }
}
