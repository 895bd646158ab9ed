/*
 * Presenter for the app settings view. It holds an EventQuery built with 5 and a static table of
 * five Kotlin property references to this class: one read-only reference and four mutable ones.
 * The static block builds the table once, when the class is first loaded.
 */
package app.device;

import app.device.mvp.AppSettingsView;
import app.capture.EventQuery;
import app.base.BasePresenter;
import kotlin.jvm.internal.MutablePropertyReference0Impl;
import kotlin.jvm.internal.PropertyReference0Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class AppSettingsPresenter extends BasePresenter<AppSettingsView> {
    public static final KProperty<Object>[] properties;
    public final EventQuery pool = new EventQuery(5);

    static {
        KProperty[] props = new KProperty[5];
        PropertyReference0Impl reference = new PropertyReference0Impl(AppSettingsPresenter.class, "agreever", "<v#0>", 0);
        // Only the read-only reference goes through Reflection.property0 before it is stored. The
        // mutable references are stored as built.
        Reflection.property0(reference);
        props[0] = reference;
        props[1] = new MutablePropertyReference0Impl(AppSettingsPresenter.class, "mAppVersion", "<v#1>", 0);
        props[2] = new MutablePropertyReference0Impl(AppSettingsPresenter.class, "logUpload", "<v#2>", 0);
        props[3] = new MutablePropertyReference0Impl(AppSettingsPresenter.class, "currentHomeId", "<v#3>", 0);
        props[4] = new MutablePropertyReference0Impl(AppSettingsPresenter.class, "modelVer", "<v#4>", 0);
        properties = props;
    }
}
