package app.ui.adapter;

import android.view.View;

/**
 * Delete action for a module row. It forwards the holder's d() to onDeleteClick, and a null
 * listener means the tap is ignored.
 */
public final class PortClickFunction extends qi.j_2 implements pi.l_2 {

    public final ModuleListAdapter owner;
    public final ModuleListAdapter.ModuleViewHolder item;

    @Override
    public final Object invoke(Object view) {
        qi.i_2.f((View) view, "it");
        ModuleListAdapter.ModuleActionListener listener = this.owner.listener;
        if (listener != null) {
            listener.onDeleteClick(this.item.d());
        }
        return fi.m_2.a;
    }

    public PortClickFunction(ModuleListAdapter.ModuleViewHolder moduleViewHolder,
            ModuleListAdapter moduleListAdapter) {
        super(1);
        this.owner = moduleListAdapter;
        this.item = moduleViewHolder;
    }
}
