package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewInflater2 extends qi.j_2 implements pi.l_2 {

    public final LayoutInflater inflater;

    public final ViewGroup parent;

    public ItemViewInflater2(LayoutInflater layoutInflater, RecyclerView recyclerView) {
        super(1);
        this.inflater = layoutInflater;
        this.parent = recyclerView;
    }

    @Override // pi.l_2
    public final Object invoke(Object obj) {
        // The argument must be a Number holding a layout resource id. The view takes the parent's
        // layout params but is not attached; RecyclerView attaches it.
        int intValue = ((Number) obj).intValue();
        View inflate = this.inflater.inflate(intValue, this.parent, false);
        return inflate;
    }
}
