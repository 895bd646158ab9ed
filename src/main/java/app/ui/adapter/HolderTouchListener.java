package app.ui.adapter;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import kotlin.jvm.internal.Intrinsics;

/**
 * One listener class serves two adapters. $id 0 expects an ItemAdapter with an ItemViewHolder, and
 * any other id expects a ModuleListAdapter with a SettingsViewHolder; a mismatch throws
 * ClassCastException.
 */
public final class HolderTouchListener implements View.OnTouchListener {

    public final int $id;
    public final RecyclerView.ViewHolder $holder;
    public final RecyclerView.Adapter this$0;

    public HolderTouchListener(int id, RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder) {
        this.$id = id;
        this.$holder = holder;
        this.this$0 = adapter;
    }

    // Notifies the adapter's listener when a visible handle view is pressed.
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.$id) {
            case 0:
                ItemAdapter.ItemViewHolder itemViewHolder = (ItemAdapter.ItemViewHolder) this.$holder;
                ItemAdapter itemAdapter = (ItemAdapter) this.this$0;
                Intrinsics.checkNotNullParameter(itemViewHolder, "$holder");
                Intrinsics.checkNotNullParameter(itemAdapter, "this$0");
                // Action 0 is MotionEvent.ACTION_DOWN and visibility 0 is View.VISIBLE, so only a
                // press on a shown handle counts.
                if (motionEvent.getAction() == 0) {
                    View handleView = itemViewHolder.dragHandle;
                    if (handleView.getVisibility() == 0) {
                        ItemAdapter.ItemClickListener itemClickListener = itemAdapter.itemClickListener;
                        // With no listener set, the press is ignored.
                        if (itemClickListener != null) {
                            itemClickListener.onItemTouched(itemViewHolder);
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the view's other touch and click
                // handling still runs.
                return false;
            default:
                RecyclerView.ViewHolder holder = this.$holder;
                ModuleListAdapter moduleListAdapter = (ModuleListAdapter) this.this$0;
                Intrinsics.checkNotNullParameter(holder, "$holder");
                Intrinsics.checkNotNullParameter(moduleListAdapter, "this$0");
                if (motionEvent.getAction() == 0) {
                    ModuleListAdapter.SettingsViewHolder settingsViewHolder = (ModuleListAdapter.SettingsViewHolder) holder;
                    if (settingsViewHolder.dragHandle.getVisibility() == 0) {
                        ModuleListAdapter.SettingsItemListener settingsItemListener = moduleListAdapter.settingsItemListener;
                        if (settingsItemListener != null) {
                            settingsItemListener.onItemTouched(settingsViewHolder);
                        }
                    }
                }
                return false;
        }
    }
}
