package listener;

import android.view.View;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.ui.fragment.device.PlanFragment;
import com.qmuiteam.qmui.widget.popup.QMUIBasePopup;


import app.device.DeviceSettingsPresenter;
import kotlin.Unit;
import com.qmuiteam.qmui.widget.popup.QMUIPopup;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Popup item action. It dismisses the popup, then sends a rain delay request with a fixed
 * eight-character all-zero value through the fragment's presenter, but only if the PlanFragment
 * holds plans.
 */
public final class CancelRainDelayAction extends Lambda implements Function1 {
    public final PlanFragment fragment;
    public final QMUIPopup popup;

    public CancelRainDelayAction(QMUIPopup popup, PlanFragment planFragment) {
        super(1);
        this.popup = popup;
        this.fragment = planFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((View) obj, "it");
        QMUIBasePopup basePopup = this.popup;
        // The popup is dismissed on every call, even when the plan check below sends nothing.
        basePopup.dismiss();
        // The list must be non-empty and hasPlans must be true; if either fails, no request is
        // sent.
        if (this.fragment.plans.size() > 0) {
            PlanFragment deviceSettingPlanFragment = this.fragment;
            if (deviceSettingPlanFragment.hasPlans) {
                DeviceSettingsPresenter presenter = deviceSettingPlanFragment.getPresenter();
                Home mHome = Business.INSTANCE.getMHome();
                String hid;
                // With no current home or no hid, an empty string is sent as the home id.
                if (mHome == null || (hid = mHome.getHid()) == null) {
                    hid = "";
                }
                // The value is the same eight-character width as the one RainDelayDurationAction
                // cuts out, but here the duration argument is null.
                presenter.setRainDelay(hid, "00000000", null);
            }
        }
        return Unit.INSTANCE;
    }
}
