/*
 * Presenter for a TemporaryEmailView. It holds a DeviceHomeDispatcher built with 2 and a one-entry
 * static table of Kotlin property references.
 */
package app.device;

import app.device.callback.DeviceHomeDispatcher;
import app.device.mvp.TemporaryEmailView;
import kotlin.jvm.internal.MutablePropertyReference0Impl;
import kotlin.reflect.KProperty;
import app.base.BasePresenter;

public final class TemporaryEmailPresenter extends BasePresenter<TemporaryEmailView> {
    public static final KProperty<Object>[] delegatedProperties;
    public final DeviceHomeDispatcher uploadHelper = new DeviceHomeDispatcher(2);

    // Reference to the local delegated "logUpload" property.
    static {
        // The table is filled once when the class loads, so index 0 is its only valid entry, and
        // the reference names this class as its owner.
        KProperty[] properties = new KProperty[1];
        MutablePropertyReference0Impl reference = new MutablePropertyReference0Impl(TemporaryEmailPresenter.class, "logUpload", "<v#0>", 0);
        properties[0] = reference;
        delegatedProperties = properties;
    }
}
