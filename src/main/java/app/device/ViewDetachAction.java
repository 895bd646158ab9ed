/*
 * A no-argument Kotlin callback that tells the BlePlanPresenter's view, when one is attached, that
 * an action is done, and then returns Unit.
 */
package app.device;

import app.device.mvp.ParamUpdateView;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewDetachAction extends Lambda implements Function0 {
    public final BlePlanPresenter presenter;

    @Override
    public final Object invoke() {
        ParamUpdateView view = this.presenter.view;
        if (view != null) {
            view.onActionDone();
        }
        return Unit.INSTANCE;
    }

    public ViewDetachAction(BlePlanPresenter presenter) {
        // super(0) sets the lambda's arity to zero arguments, matching Function0.
        super(0);
        this.presenter = presenter;
    }
}
