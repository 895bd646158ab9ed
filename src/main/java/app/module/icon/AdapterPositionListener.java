/*
 * Handles a tap on a module icon by recording which item was picked and where it sits inside the
 * visible part of the strip, then refreshing the adapter so the icons redraw. ModuleScrollListener
 * later reads the stored offset, previousPosition, to keep the selection in the same slot of the
 * window while the strip scrolls.
 */
package app.module.icon;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.lorrotor.homgar.ui.widget.ModuleView.ModuleView;

import kotlin.jvm.internal.Intrinsics;

public final class AdapterPositionListener implements ModuleIconAdapter.OnPositionSelectedListener {
    public final ModuleView moduleView;

    public AdapterPositionListener(ModuleView moduleView2) {
        this.moduleView = moduleView2;
    }

    @Override
    public final void onPositionSelected(int i) {
        // Taps are ignored while the user is dragging, because ModuleScrollListener sets
        // showValues to false when a drag starts and back to true when the list comes to rest.
        if (this.moduleView.showValues) {
            LinearLayoutManager linearLayoutManager = this.moduleView.layoutManager;
            if (linearLayoutManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("linearLayoutManager");
                throw null;
            }
            // This is the offset of the tapped item inside the visible window. For example, with
            // item 3 as the first visible item, a tap on item 5 gives an offset of 2 and a
            // selection of 5.
            int offset = i - linearLayoutManager.findFirstVisibleItemPosition();
            ModuleIconAdapter moduleIconAdapter = this.moduleView.adapter;
            if (moduleIconAdapter != null) {
                moduleIconAdapter.setPreviousPosition(offset);
                moduleIconAdapter.setSelectedPosition(i);
                // Both indices are clamped to the last module index. With an empty module list
                // neither is clamped, but the adapter is still refreshed.
                if (!moduleIconAdapter.getModules().isEmpty()) {
                    if (moduleIconAdapter.getSelectedPosition() > moduleIconAdapter.getModules().size() - 1) {
                        moduleIconAdapter.setSelectedPosition(moduleIconAdapter.getModules().size() - 1);
                    }
                    if (moduleIconAdapter.getPreviousPosition() > moduleIconAdapter.getModules().size() - 1) {
                        moduleIconAdapter.setPreviousPosition(moduleIconAdapter.getModules().size() - 1);
                    }
                }
                moduleIconAdapter.notifyDataSetChanged();
                return;
            }
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            throw null;
        }
    }
}
