/*
 * Click callback for the water-usage row of a PlanTypeDialog. After a null check on the clicked
 * View, it closes the dialog and reports MODE_WATER_USAGE to the mode callback passed in.
 */
package app.dialog;

import android.view.View;

import com.lorrotor.homgar.bean.PlanBeanNew;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class WaterUsageClickHandler extends Lambda implements Function1 {
    public final PlanTypeDialog dialog;
    public final Function1<? super PlanBeanNew.PlanControlMode, ?> onModeSelected;

    public WaterUsageClickHandler(PlanTypeDialog planTypeDialog, Function1<? super PlanBeanNew.PlanControlMode, ?> planModeSelectAction) {
        super(1);
        this.dialog = planTypeDialog;
        this.onModeSelected = planModeSelectAction;
    }

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((View) obj, "it");
        // Dismissal comes before the callback, matching the duration row, so both rows behave the
        // same apart from the mode they send.
        this.dialog.dismiss();
        this.onModeSelected.invoke(PlanBeanNew.PlanControlMode.MODE_WATER_USAGE);
        return Unit.INSTANCE;
    }
}
