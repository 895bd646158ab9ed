/*
 * Row click handler for ModuleListAdapter that forwards the holder's current adapter position to
 * the adapter's listener under mode-dependent rules. In editable mode, a module whose pCode is
 * supported is forwarded only if its addr is below 5 and index is below 3, and the handler then
 * returns without checking sort mode. Every other case forwards only when the adapter is not in
 * sort mode. Example: editable, supported, addr 6 gives no callback.
 */
package app.ui.adapter;

import android.view.View;

import com.lorrotor.homgar.bean.ModuleBean;
import com.lorrotor.homgar.constant.ProductModel;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ModuleClickFunction extends Lambda implements Function1 {

    public final ModuleListAdapter owner;
    public final ModuleBean bean;
    public final int index;
    public final ModuleListAdapter.ModuleViewHolder item;

    @Override
    public final Object invoke(Object view) {
        Intrinsics.checkNotNullParameter((View) view, "it");
        if (this.owner.getEditable()) {
            ProductModel.DeviceModel deviceModel = ProductModel.defaultModel;
            if (ProductModel.isPCodeSupported(this.bean.getPCode())) {
                if (this.bean.getAddr() < 5 && this.index < 3) {
                    ModuleListAdapter.ModuleActionListener listener = this.owner.getListener();
                    if (listener != null) {
                        listener.onItemClick(this.item.getAdapterPosition());
                    }
                }
                return Unit.INSTANCE;
            }
        }
        ModuleListAdapter moduleListAdapter = this.owner;
        if (!moduleListAdapter.getSortMode()) {
            ModuleListAdapter.ModuleActionListener listener = moduleListAdapter.getListener();
            if (listener != null) {
                listener.onItemClick(this.item.getAdapterPosition());
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Captures the adapter, bean, index and holder at bind time; editable, sort mode and listener
     * are read only when the row is clicked.
     */
    public ModuleClickFunction(ModuleListAdapter moduleListAdapter, ModuleBean moduleBean, int i,
            ModuleListAdapter.ModuleViewHolder moduleViewHolder) {
        super(1);
        this.owner = moduleListAdapter;
        this.bean = moduleBean;
        this.index = i;
        this.item = moduleViewHolder;
    }
}
