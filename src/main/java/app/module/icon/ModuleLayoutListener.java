/*
 * Runs on a global layout pass of the ModuleView and sets the starting visibility of the left and
 * right scroll arrows. Its body runs only while hasPendingUpdate is false, and it sets the flag at
 * once, so later layout passes leave the arrows alone until the flag is cleared again. The same
 * flag is what allows ModuleScrollListener to start updating the arrows, so arrow handling during
 * scrolling begins only after this layout.
 */
package app.module.icon;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.lorrotor.homgar.ui.widget.ModuleView.ModuleView;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

public final class ModuleLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ModuleView moduleView;

    @Override
    public final void onGlobalLayout() {
        ModuleView moduleView2 = this.moduleView;
        int i = ModuleView.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(moduleView2, "this$0");
        synchronized (Boolean.valueOf(moduleView2.hasPendingUpdate)) {
            if (!moduleView2.hasPendingUpdate) {
                moduleView2.hasPendingUpdate = true;
                View recyclerView = moduleView2.recyclerView;
                // The call throws if the recycler view field was never assigned. Each arrow field
                // is checked the same way before it is used.
                if (recyclerView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("rvModule");
                    throw null;
                } else if (recyclerView.canScrollHorizontally(1) && moduleView2.modules.size() >= 5) {
                    ImageView imageView = moduleView2.rightArrow;
                    if (imageView != null) {
                        imageView.setVisibility(0);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("ivRight");
                        throw null;
                    }
                } else {
                    ImageView imageView2 = moduleView2.rightArrow;
                    if (imageView2 != null) {
                        imageView2.setVisibility(8);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("ivRight");
                        throw null;
                    }
                }
                View recyclerView2 = moduleView2.recyclerView;
                if (recyclerView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("rvModule");
                    throw null;
                } else if (recyclerView2.canScrollHorizontally(-1) && moduleView2.modules.size() >= 5) {
                    ImageView imageView3 = moduleView2.leftArrow;
                    if (imageView3 != null) {
                        imageView3.setVisibility(0);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("ivLeft");
                        throw null;
                    }
                } else {
                    ImageView imageView4 = moduleView2.leftArrow;
                    if (imageView4 != null) {
                        imageView4.setVisibility(8);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("ivLeft");
                        throw null;
                    }
                }
            }
            Unit unit = Unit.INSTANCE;
        }
    }

    public ModuleLayoutListener(ModuleView moduleView2) {
        this.moduleView = moduleView2;
    }
}
