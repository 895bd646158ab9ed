/*
 * A no-argument callback that asks the home presenter's current view to retry when invoked, then
 * returns Unit.
 */
package app.device;

import app.device.mvp.HomeView;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DismissLambda extends Lambda implements Function0 {
    public final HomePresenter presenter;

    public DismissLambda(HomePresenter presenter) {
        super(0);
        this.presenter = presenter;
    }

    @Override
    public final Object invoke() {
        HomeView view;
        view = this.presenter.view;
        // Does nothing when the presenter has no attached view.
        if (view != null) {
            view.onRetry();
        }
        return Unit.INSTANCE;
    }
}
