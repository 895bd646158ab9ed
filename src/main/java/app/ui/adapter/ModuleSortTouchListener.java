/*
 * Handles touches on a module row. When a press begins while the row's sort button is visible, it
 * tells the adapter's listener, if one is set, to start sorting that holder.
 */
package app.ui.adapter;

import android.view.MotionEvent;
import android.view.View;
import kotlin.jvm.internal.Intrinsics;

public final class ModuleSortTouchListener implements View.OnTouchListener {

    public final ModuleListAdapter.ModuleViewHolder holder;
    public final ModuleListAdapter owner;

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(this.holder, "$holder");
        Intrinsics.checkNotNullParameter(this.owner, "this$0");
        // Action 0 is ACTION_DOWN and visibility 0 is VISIBLE, so only the first touch of a
        // gesture starts a sort.
        if (motionEvent.getAction() == 0 && this.holder.getSortButton().getVisibility() == 0) {
            ModuleListAdapter.ModuleActionListener listener = this.owner.getListener();
            if (listener != null) {
                listener.onSortStart(holder);
            }
        }
        // Returning false leaves the event unconsumed, so the view still handles it.
        return false;
    }

    public ModuleSortTouchListener(ModuleListAdapter.ModuleViewHolder moduleViewHolder, ModuleListAdapter moduleListAdapter) {
        this.holder = moduleViewHolder;
        this.owner = moduleListAdapter;
    }
}
