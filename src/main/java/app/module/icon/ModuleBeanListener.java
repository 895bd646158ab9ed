/*
 * Takes the module picked in the icon adapter and passes it to the owning ModuleView's bindModule,
 * so the view shows that module; the class keeps no state of its own.
 */
package app.module.icon;

import com.lorrotor.homgar.bean.ModuleBean;
import com.lorrotor.homgar.ui.widget.ModuleView.ModuleView;

public final class ModuleBeanListener implements ModuleIconAdapter.OnModuleSelectedListener {
    public final ModuleView moduleView;

    public ModuleBeanListener(ModuleView moduleView2) {
        this.moduleView = moduleView2;
    }

    @Override
    public final void onModuleSelected(ModuleBean moduleBean) {
        ModuleView moduleView2 = this.moduleView;
        int i = ModuleView.DEFAULT_INDEX;
        moduleView2.bindModule(moduleBean);
    }
}
