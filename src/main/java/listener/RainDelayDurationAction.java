package listener;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.ControllerPortParam;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.T4Date;
import com.lorrotor.homgar.ui.fragment.device.PlanFragment;
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog;

import app.device.DeviceSettingsPresenter;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.NoWhenBranchMatchedException;

/**
 * Confirm handler for the rain delay dialog. It turns the chosen duration into a date a number of
 * days ahead and encodes it through ControllerPortParam. It then sends the encoded piece, the
 * current home id and the duration to the presenter.
 */
public final class RainDelayDurationAction extends Lambda implements Function1 {
    public final PlanFragment fragment;

    public RainDelayDurationAction(PlanFragment planFragment) {
        super(1);
        this.fragment = planFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        RainDelaySelectDialog.Duration duration = (RainDelaySelectDialog.Duration) obj;
        Intrinsics.checkNotNullParameter(duration, "duration");
        T4Date tT4DateAfterDays;
        // Mapping is by enum position: ordinals 0, 1 and 2 give 1, 2 and 3 days, so reordering the
        // Duration constants changes the days sent. Example: ordinal 1 calls
        // getT4DateAfterDays(2).
        int ordinal = duration.ordinal();
        if (ordinal == 0) {
            tT4DateAfterDays = T4Date.Companion.getT4DateAfterDays(1);
        } else if (ordinal == 1) {
            tT4DateAfterDays = T4Date.Companion.getT4DateAfterDays(2);
        } else if (ordinal == 2) {
            tT4DateAfterDays = T4Date.Companion.getT4DateAfterDays(3);
        } else {
            // Any other ordinal throws NoWhenBranchMatchedException instead of sending a request.
            throw new NoWhenBranchMatchedException();
        }
        ControllerPortParam param = new ControllerPortParam();
        param.setRainDelayDate(tT4DateAfterDays);
        // Characters 16 to 23 of getParamByPort() are kept, an eight-character value; a string
        // shorter than 24 characters throws StringIndexOutOfBoundsException.
        String rainDelayParam = param.getParamByPort().substring(16, 24);
        Intrinsics.checkNotNullExpressionValue(rainDelayParam, "this as java.lang.String…ing(startIndex, endIndex)");
        DeviceSettingsPresenter presenter = this.fragment.getPresenter();
        Home mHome = Business.INSTANCE.getMHome();
        String hid;
        // With no current home or no hid, an empty string is sent as the home id.
        if (mHome == null || (hid = mHome.getHid()) == null) {
            hid = "";
        }
        presenter.setRainDelay(hid, rainDelayParam, duration);
        return Unit.INSTANCE;
    }
}
