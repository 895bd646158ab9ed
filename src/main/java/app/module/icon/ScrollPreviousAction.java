/*
 * A function that is called with a view, which is only null-checked, and moves the module strip
 * back by one item by smooth-scrolling to the item just before the first visible one. It returns
 * Unit.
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

public final class ScrollPreviousAction extends Lambda implements Function1 {
    public final ModuleView moduleView;

    public ScrollPreviousAction(ModuleView moduleView2) {
        super(1);
        this.moduleView = moduleView2;
    }

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((View) obj, "it");
        LinearLayoutManager linearLayoutManager = this.moduleView.layoutManager;
        if (linearLayoutManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("linearLayoutManager");
            throw null;
        }
        // The first visible position is -1 when nothing is laid out. Both -1 and 0 mean there is
        // no earlier item, so no scroll happens. For example, a first visible position of 4
        // scrolls to 3.
        int position = linearLayoutManager.findFirstVisibleItemPosition();
        if (position > 0) {
            RecyclerView recyclerView = this.moduleView.recyclerView;
            if (recyclerView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("rvModule");
                throw null;
            }
            int i = position - 1;
            if (i < 0) {
                i = 0;
            }
            recyclerView.smoothScrollToPosition(i);
        }
        return Unit.INSTANCE;
    }
}
