package app.text;

import android.graphics.drawable.Drawable;

/**
 * Each override only narrows the return type to GlideRequestOptions, so chained option calls keep
 * this type. GlideRequestManager.t relies on stored options being of this class.
 */
public final class GlideRequestOptions extends k7.e_2 {
   @Override
   public final k7.a_2 A(b7.d_2 transformation) {
      return (GlideRequestOptions)D(transformation, true);
   }

   @Override
   public final k7.a_2 E() {
      return (GlideRequestOptions)super.E();
   }

   /**
    * Merges the given options into this one. GlideRequestManager uses it to convert options of any
    * other class.
    */
   @Override
   public final GlideRequestOptions a(k7.a_2<?> options) {
      return (GlideRequestOptions)super.a(options);
   }

   @Override
   public final k7.a_2 b() {
      return (GlideRequestOptions)super.b();
   }

   @Override
   public final Object clone() {
      return (GlideRequestOptions)super.d_5();
   }

   @Override
   public final k7.a_2 d_5() {
      return (GlideRequestOptions)super.d_5();
   }

   @Override
   public final k7.a_2 e(Class resourceClass) {
      return (GlideRequestOptions)super.e(resourceClass);
   }

   @Override
   public final k7.a_2 f(u6.l_2 setting) {
      return (GlideRequestOptions)super.f(setting);
   }

   @Override
   public final k7.a_2 g(b7.j_2 setting) {
      return (GlideRequestOptions)super.g(setting);
   }

   @Override
   public final k7.a_2 h(int resourceId) {
      return (GlideRequestOptions)super.h(resourceId);
   }

   @Override
   public final k7.a_2 j(Drawable drawable) {
      return (GlideRequestOptions)super.j(drawable);
   }

   @Override
   public final k7.a_2 l() {
      t = true;
      return this;
   }

   @Override
   public final k7.a_2 m() {
      return (GlideRequestOptions)super.m();
   }

   @Override
   public final k7.a_2 n() {
      return (GlideRequestOptions)super.n();
   }

   @Override
   public final k7.a_2 o() {
      return (GlideRequestOptions)super.o();
   }

   @Override
   public final k7.a_2 r(int width, int height) {
      return (GlideRequestOptions)super.r(width, height);
   }

   @Override
   public final k7.a_2 s(int resourceId) {
      return (GlideRequestOptions)super.s(resourceId);
   }

   @Override
   public final k7.a_2 t(Drawable drawable) {
      return (GlideRequestOptions)super.t(drawable);
   }

   @Override
   public final k7.a_2 u() {
      return (GlideRequestOptions)super.u();
   }

   @Override
   public final k7.a_2 x(r6.g_2 option, Object value) {
      return (GlideRequestOptions)super.x(option, value);
   }

   @Override
   public final k7.a_2 y(r6.f_2 key) {
      return (GlideRequestOptions)super.y(key);
   }

   @Override
   public final k7.a_2 z() {
      return (GlideRequestOptions)super.z();
   }
}
