package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public final class FooterInflateFunction extends qi.j_2 implements pi.l_2 {
    public final LayoutInflater inflater;
    public final ViewGroup parent;

    @Override
    public final Object invoke(Object layoutId) {
        int intValue = ((Number) layoutId).intValue();
        View inflate = this.inflater.inflate(intValue, this.parent, false);
        qi.i_2.e(inflate, "mInflater.inflate(layoutId, parent, false)");
        return inflate;
    }

    public FooterInflateFunction(LayoutInflater layoutInflater, RecyclerView recyclerView) {
        super(1);
        this.inflater = layoutInflater;
        this.parent = recyclerView;
    }
}
