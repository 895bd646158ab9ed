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
                UserAgreementPresenter.class, "agreever", "<v#0>");
        delegatedProperties = new KProperty[]{mutablePropertyReference0Impl};
    }
}
