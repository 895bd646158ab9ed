/*
 * Click handler bound to one adapter row: it remembers that row's position and, on click, passes
 * the position to the adapter's position listener.
 */
package app.module.icon;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class ItemClickListener implements View.OnClickListener {
    public final ModuleIconAdapter adapter;
    public final int position;

    @Override
    public final void onClick(View view) {
        ModuleIconAdapter owner = this.adapter;
        int pos = this.position;
        Intrinsics.checkNotNullParameter(owner, "this$0");
        ModuleIconAdapter.OnPositionSelectedListener listener = owner.getPositionListener();
        // When no listener is set, the click does nothing.
        if (listener != null) {
            listener.onPositionSelected(pos);
        }
    }

    public ItemClickListener(ModuleIconAdapter moduleIconAdapter, int i) {
        this.adapter = moduleIconAdapter;
        this.position = i;
    }
}
