/*
 * Returns a new, unattached view inflated from the given layout id. The stored list is used as
 * parent solely to supply layout params.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HTP149WInflateFunction extends Lambda<View> implements Function1<Integer, View> {

    public final LayoutInflater inflater;
    public final ViewGroup parent;

    @Override // Function1
    public final View invoke(Integer obj) {
        View view = this.inflater.inflate(obj, this.parent, false);
        // Throws a NullPointerException if inflate gives back null, so callers never receive null.
        Intrinsics.checkNotNullExpressionValue(view, "mInflater.inflate(layoutId, parent, false)");
        return view;
    }

    public HTP149WInflateFunction(LayoutInflater layoutInflater, RecyclerView recyclerView) {
        super(1);
        this.inflater = layoutInflater;
        this.parent = recyclerView;
    }
}
