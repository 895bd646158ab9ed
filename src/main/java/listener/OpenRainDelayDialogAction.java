package listener;

import android.view.View;

import com.lorrotor.homgar.ui.fragment.device.PlanFragment;
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog;
import com.qmuiteam.qmui.widget.popup.QMUIBasePopup;


import kotlin.Unit;
import com.qmuiteam.qmui.widget.popup.QMUIPopup;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Popup item action that dismisses the popup and, only when the PlanFragment holds plans, opens a
 * rain delay duration dialog whose confirmation is handled by RainDelayDurationAction.
 */
public final class OpenRainDelayDialogAction extends Lambda implements Function1 {
    public final PlanFragment fragment;
    public final QMUIPopup popup;

    public OpenRainDelayDialogAction(QMUIPopup popup, PlanFragment planFragment) {
        super(1);
        this.popup = popup;
        this.fragment = planFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((View) obj, "it");
        QMUIBasePopup basePopup = this.popup;
        // Dismissal happens on every call, before the plan check.
        basePopup.dismiss();
        // Same gate as CancelRainDelayAction: the plan list must be non-empty and hasPlans must be
        // true, otherwise no dialog opens.
        if (this.fragment.plans.size() > 0) {
            PlanFragment deviceSettingPlanFragment = this.fragment;
            if (deviceSettingPlanFragment.hasPlans) {
                RainDelaySelectDialog.DialogBuilder builder = new RainDelaySelectDialog.DialogBuilder(deviceSettingPlanFragment.getAppContext());
                // The confirm listener is bound to this same fragment, so the chosen duration is
                // sent through that fragment's presenter.
                builder.setOnConfirmListener(new RainDelayDurationAction(this.fragment));
                builder.dialog.show();
            }
        }
        return Unit.INSTANCE;
    }
}
