/*
 * Supplies one-element KProperty metadata, a mutable reference owned by LastEventTimeProps, for a
 * delegated local property's accessors.
 */
package app.device.callback;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

import kotlin.reflect.KProperty;

public final class LastEventTimeProps {

    // Metadata of the delegated local property "lastEventTime".
    public static final KProperty<Object>[] properties = new KProperty[]{new MutablePropertyReference0Impl(LastEventTimeProps.class, "lastEventTime", "<v#0>", 0)};
}
