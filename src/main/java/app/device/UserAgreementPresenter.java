package app.device;

import contract.RegisterPasswordView;
import kotlin.jvm.internal.MutablePropertyReference0Impl;
import app.base.BasePresenter;
import kotlin.reflect.KProperty;

public final class UserAgreementPresenter extends BasePresenter<RegisterPasswordView> {

    /**
     * Holds the property reference for the local delegated variable "agreever", which Kotlin marks
     * as "<v#0>".
     */
    public static final KProperty<Object>[] delegatedProperties;

    static {
        MutablePropertyReference0Impl mutablePropertyReference0Impl = new MutablePropertyReference0Impl(
                UserAgreementPresenter.class, "agreever", "<v#0>", 0);
        delegatedProperties = new KProperty[]{mutablePropertyReference0Impl};
    }

    /** A phone registration went through: the account is stored and the view is told. */
    public final void handlePhoneRegisterResult(Object response, String account) {
        new app.dispatch2.CallbackDispatcher(this, 8, account).accept(response);
    }

    /** An e-mail registration went through; handled as the phone one. */
    public final void handleEmailRegisterResult(Object response, String account) {
        handlePhoneRegisterResult(response, account);
    }

    /** A registration failed: loading ends and the error is shown. */
    public final void handleRegisterError(Throwable error) {
        new CallbackDispatcher(this, 11).accept(error);
    }
}
