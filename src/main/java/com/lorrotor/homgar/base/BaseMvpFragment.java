package com.lorrotor.homgar.base;

/**
 * A screen with a presenter. The subclass creates its presenter in its view hooks and hands it
 * itself as the view; {@code presenter} and {@code mPresenter} name the same object.
 */
public abstract class BaseMvpFragment<P> extends BaseFragment {

    public P presenter;

    public P getPresenter() {
        return presenter;
    }

    public void setPresenter(P presenter) {
        this.presenter = presenter;
    }

    public P getMPresenter() {
        return presenter;
    }

    public void setMPresenter(P presenter) {
        this.presenter = presenter;
    }

    /** The presenter, which must have been created by now. */
    public P requirePresenter() {
        if (presenter == null) {
            throw new IllegalStateException(getClass().getName() + " has no presenter yet");
        }
        return presenter;
    }
}
