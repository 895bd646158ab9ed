package app.ui.adapter;

import android.view.View;

import com.lorrotor.homgar.bean.ModuleBean;
import com.lorrotor.homgar.constant.ProductModel;

/**
 * Row click for a module list. It captures the adapter, the bean, the bound index and the holder
 * when the row is bound.
 */
public final class ModuleClickFunction extends qi.j_2 implements pi.l_2 {

    public final ModuleListAdapter owner;
    public final ModuleBean bean;
    public final int index;
    public final ModuleListAdapter.ModuleViewHolder item;

    @Override
    public final Object invoke(Object view) {
        qi.i_2.f((View) view, "it");
        // In edit mode, a supported pCode always ends here. Only addr below 5 with index below 3
        // reaches onItemClick: addr 2 at index 1 clicks, addr 5 does nothing.
        if (this.owner.editable) {
            ProductModel.DeviceModel deviceModel = ProductModel.defaultModel;
            if (ProductModel.isPCodeSupported(this.bean.getPCode())) {
                if (this.bean.getAddr() < 5 && this.index < 3) {
                    ModuleListAdapter.ModuleActionListener listener = this.owner.listener;
                    if (listener != null) {
                        listener.onItemClick(this.item.d());
                    }
                }
                return fi.m_2.a;
            }
        }
        // All other rows pass the click on unless the adapter is in sort mode.
        ModuleListAdapter moduleListAdapter = this.owner;
        if (!moduleListAdapter.sortMode) {
            ModuleListAdapter.ModuleActionListener listener = moduleListAdapter.listener;
            if (listener != null) {
                listener.onItemClick(this.item.d());
            }
        }
        return fi.m_2.a;
    }

    public ModuleClickFunction(ModuleListAdapter moduleListAdapter, ModuleBean moduleBean, int i,
            ModuleListAdapter.ModuleViewHolder moduleViewHolder) {
        super(1);
        this.owner = moduleListAdapter;
        this.bean = moduleBean;
        this.index = i;
        this.item = moduleViewHolder;
    }
}
