package app.text;

public final class PlanSetHolder {
   /**
    * Property descriptors for planSet. Both entries name the same property, and callers index into
    * this array, so the order must not change.
    */
   public static final wi.j_2<Object>[] properties = new wi.j_2[]{new qi.r_2(PlanSetHolder.class, "planSet", "<v#0>"), new qi.l_2(PlanSetHolder.class, "planSet", "<v#1>", 0)};
   public static final PlanSetHolder INSTANCE = new PlanSetHolder();

   private PlanSetHolder() {
   }
}
