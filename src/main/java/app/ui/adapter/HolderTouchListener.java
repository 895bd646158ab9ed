package app.ui.adapter;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import kotlin.jvm.internal.Intrinsics;

/**
 * The sort handle's touch listener of ModuleAdapter (the only constructor call, kind 1): the
 * adapter must be a ModuleAdapter and the holder its SensorViewHolder; a mismatch throws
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
        RecyclerView.ViewHolder holder = this.$holder;
        ModuleAdapter moduleAdapter = (ModuleAdapter) this.this$0;
        Intrinsics.checkNotNullParameter(holder, "$holder");
        Intrinsics.checkNotNullParameter(moduleAdapter, "this$0");
        // Action 0 is MotionEvent.ACTION_DOWN and visibility 0 is View.VISIBLE, so only a
        // press on a shown handle counts.
        if (motionEvent.getAction() == 0) {
            ModuleAdapter.SensorViewHolder sensorViewHolder = (ModuleAdapter.SensorViewHolder) holder;
            if (sensorViewHolder.getSortButton().getVisibility() == 0) {
                ModuleAdapter.OnModuleClickListener listener = moduleAdapter.getListener();
                // With no listener set, the press is ignored.
                if (listener != null) {
                    listener.onStartDrag(sensorViewHolder);
                }
            }
        }
        // Returning false leaves the event unconsumed, so the view's other touch and click
        // handling still runs.
        return false;
    }
}
