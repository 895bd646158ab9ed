package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Inflates the layout id passed in. The false flag keeps the view detached; parent only supplies
 * layout params, since RecyclerView adds rows itself.
 */
public final class InflateItemFunction1 extends qi.j_2 implements pi.l_2 {

    public final LayoutInflater inflater;
    public final ViewGroup parent;

    @Override // pi.l_2
    public final Object invoke(Object obj) {
        int i = ((Number) obj).intValue();
        View view = this.inflater.inflate(i, this.parent, false);
        qi.i_2.e(view, "mInflater.inflate(layoutId, parent, false)");
        return view;
    }

    public InflateItemFunction1(LayoutInflater layoutInflater, RecyclerView recyclerView) {
        super(1);
        this.inflater = layoutInflater;
        this.parent = recyclerView;
    }
}
