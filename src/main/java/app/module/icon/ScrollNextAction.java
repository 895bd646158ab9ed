/*
 * A function that is called with a view, which is only null-checked, and scrolls the module strip
 * forward by one item. It finds the last completely visible module and smooth-scrolls to the one
 * after it, and does nothing once the final module is fully shown. It returns Unit.
 */
package app.module.icon;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrotor.homgar.ui.widget.ModuleView.ModuleView;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

public final class ScrollNextAction extends Lambda implements Function1 {
    public final ModuleView moduleView;

    public ScrollNextAction(ModuleView moduleView2) {
        super(1);
        this.moduleView = moduleView2;
    }

    @Override
    public final Object invoke(Object obj) {
        View view = (View) obj;
        Intrinsics.checkNotNullParameter(view, "it");
        LinearLayoutManager linearLayoutManager = this.moduleView.layoutManager;
        if (linearLayoutManager != null) {
            // Gets the view for the last completely visible position and reads its adapter
            // position back. The result is -1 when no view is found, which makes the scroll target
            // 0.
            View lastView = linearLayoutManager.findViewByPosition(linearLayoutManager.findLastCompletelyVisibleItemPosition());
            int lastPosition = lastView == null ? -1 : linearLayoutManager.getPosition(lastView);
            if (lastPosition < this.moduleView.modules.size() - 1) {
                RecyclerView recyclerView = this.moduleView.recyclerView;
                if (recyclerView != null) {
                    int i = lastPosition + 1;
                    // The target is clamped to the last index. For example, with 10 modules and
                    // item 6 as the last fully visible item, the target is 7.
                    if (i > this.moduleView.modules.size() - 1) {
                        i = this.moduleView.modules.size() - 1;
                    }
                    recyclerView.smoothScrollToPosition(i);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("rvModule");
                    throw null;
                }
            }
            return Unit.INSTANCE;
        }
        Intrinsics.throwUninitializedPropertyAccessException("linearLayoutManager");
        throw null;
    }
}
