package app.device;

import app.device.mvp.HomeView;

public final class DismissLambda extends qi.j_2 implements pi.a_2 {
    public final HomePresenter presenter;

    public DismissLambda(HomePresenter presenter) {
        super(0);
        this.presenter = presenter;
    }

    @Override
    public final Object invoke() {
        // Calls onRetry on the presenter's view when one is attached and does nothing otherwise.
        HomeView view;
        view = this.presenter.view;
        if (view != null) {
            view.onRetry();
        }
        return fi.m_2.a;
    }
}
