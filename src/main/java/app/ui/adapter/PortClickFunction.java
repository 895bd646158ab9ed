/*
 * Click handler that reports the holder's current adapter position to the owning
 * ModuleListAdapter's listener as a delete click, and does nothing while no listener is set.
 */
package app.ui.adapter;

import android.view.View;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PortClickFunction extends Lambda implements Function1 {

    public final ModuleListAdapter owner;
    public final ModuleListAdapter.ModuleViewHolder item;

    @Override
    public final Object invoke(Object view) {
        Intrinsics.checkNotNullParameter((View) view, "it");
        ModuleListAdapter.ModuleActionListener listener = this.owner.getListener();
        if (listener != null) {
            listener.onDeleteClick(this.item.getAdapterPosition());
        }
        return Unit.INSTANCE;
    }

    /**
     * The arguments come holder first and adapter second, the reverse of the field order.
     */
    public PortClickFunction(ModuleListAdapter.ModuleViewHolder moduleViewHolder,
            ModuleListAdapter moduleListAdapter) {
        super(1);
        this.owner = moduleListAdapter;
        this.item = moduleViewHolder;
    }
}
