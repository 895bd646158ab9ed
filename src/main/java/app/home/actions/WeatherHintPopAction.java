/*
 * Run with the hint dialog, it pops the weather forecast fragment off the back stack, returning to
 * the screen below it; the dialog argument is only checked for null.
 */
package app.home.actions;

import com.lorrotor.homgar.ui.fragment.WeatherForecastFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.qmuiteam.qmui.arch.QMUIFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class WeatherHintPopAction extends Lambda implements Function1 {
    public final WeatherForecastFragment weatherFragment;

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((HintDialog) obj, "it");
        // The call goes through the base type QMUIFragment, which declares popBackStack.
        QMUIFragment qMUIFragment = this.weatherFragment;
        // The dialog is not dismissed here, only the fragment is popped.
        qMUIFragment.popBackStack();
        return Unit.INSTANCE;
    }

    public WeatherHintPopAction(WeatherForecastFragment weatherForecastFragment) {
        super(1);
        this.weatherFragment = weatherForecastFragment;
    }
}
