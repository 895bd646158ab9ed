package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class UnknownMainDeviceInflateFunction extends Lambda<View> implements Function1<Integer, View> {

    public final LayoutInflater inflater;

    public final ViewGroup parent;

    public UnknownMainDeviceInflateFunction(LayoutInflater layoutInflater, RecyclerView recyclerView) {
        super(1);
        this.inflater = layoutInflater;
        this.parent = recyclerView;
    }

    @Override // Function1
    public final View invoke(Integer obj) {
        // The argument is a layout resource id. The view takes the parent's
        // layout params but is not attached; RecyclerView attaches it.
        return this.inflater.inflate(obj, this.parent, false);
    }
}
