/*
 * Show listener for a WebSelectDialog that scrolls its list to the adapter's selected position
 * once the dialog is shown, reaching recyclerView and adapter through the builder's dialog.
 */
package app.dialog;

import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.WebSelectAdapter;
import com.lorrotor.homgar.ui.widget.dialog.WebSelectDialog;
import app.text.Logger;
import kotlin.jvm.internal.Intrinsics;

public final class ScrollToSelectedOnShow implements DialogInterface.OnShowListener {
    public final WebSelectDialog.DialogBuilder builder;

    public ScrollToSelectedOnShow(WebSelectDialog.DialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        WebSelectDialog.DialogBuilder builder2 = this.builder;
        Intrinsics.checkNotNullParameter(builder2, "this$0");

        Logger.error("dialog", "show1");
        RecyclerView recyclerView = builder2.dialog.recyclerView;
        WebSelectAdapter adapter = builder2.dialog.adapter;
        if (adapter != null) {
            // A negative result such as -1 falls back to position 0; the lookup runs twice, once
            // for the test and once for the value.
            recyclerView.scrollToPosition(adapter.findSelectedPosition() >= 0 ? adapter.findSelectedPosition() : 0);
        } else {
            // An unassigned adapter raises Kotlin's uninitialized-property exception.
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            throw null;
        }
    }
}
