/*
 * Holds two property references to "planSet", one read-only and one mutable, for delegated
 * property access, and a singleton; it keeps no other state.
 */
package app.text;

import kotlin.jvm.internal.MutablePropertyReference0Impl;
import kotlin.jvm.internal.PropertyReference0Impl;
import kotlin.reflect.KProperty;

public final class PlanSetHolder {
   public static final KProperty<Object>[] properties = new KProperty[]{new PropertyReference0Impl(PlanSetHolder.class, "planSet", "<v#0>", 0), new MutablePropertyReference0Impl(PlanSetHolder.class, "planSet", "<v#1>", 0)};
   public static final PlanSetHolder INSTANCE = new PlanSetHolder();

   private PlanSetHolder() {
   }
}
