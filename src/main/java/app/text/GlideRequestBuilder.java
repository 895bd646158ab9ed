package app.text;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * Each override narrows the return type to GlideRequestBuilder, so chained calls stay on this
 * builder. GlideRequestManager creates only this type, so its casts hold.
 */
public final class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.h_2 {
   public GlideRequestBuilder(com.bumptech.glide.c glide, com.bumptech.glide.i_2 requestManager, Class modelClass, Context context) {
      super(glide, requestManager, modelClass, context);
   }

   @Override
   public final k7.a_2 A(b7.d_2 transformation) {
      return (GlideRequestBuilder)D(transformation, true);
   }

   @Override
   public final com.bumptech.glide.h_2 L(File file) {
      F = file;
      H = true;
      return this;
   }

   @Override
   public final com.bumptech.glide.h_2 N(String string) {
      F = string;
      H = true;
      return this;
   }

   @Override
   public final com.bumptech.glide.h_2 O(p6.a_2 model) {
      F = model;
      H = true;
      return this;
   }

   @Override
   public final k7.a_2 E() {
      return (GlideRequestBuilder)super.E();
   }

   @Override
   public final com.bumptech.glide.h_2 F(k7.d_2 listener) {
      super.F(listener);
      return this;
   }

   @Override
   public final com.bumptech.glide.h_2 G_2(k7.a_2 options) {
      return (GlideRequestBuilder)super.G_2(options);
   }

   @Override
   public final com.bumptech.glide.h_2 H_2() {
      return (GlideRequestBuilder)super.H_2();
   }

   @Override
   public final com.bumptech.glide.h_2 M(Integer resourceId) {
      return (GlideRequestBuilder)super.M(resourceId);
   }

   /**
    * Routed to G_2 like the explicit override above, so both entry points apply options the same
    * way.
    */
   @Override
   public final k7.a_2 a(k7.a_2 options) {
      return (GlideRequestBuilder)super.G_2(options);
   }

   @Override
   public final k7.a_2 c() {
      return (GlideRequestBuilder)super.c();
   }

   /**
    * Both clone and d_5 go through H_2, so every copy path returns a GlideRequestBuilder.
    */
   @Override
   public final Object clone() {
      return (GlideRequestBuilder)super.H_2();
   }

   @Override
   public final k7.a_2 d_5() {
      return (GlideRequestBuilder)super.H_2();
   }

   @Override
   public final k7.a_2 e(Class resourceClass) {
      return (GlideRequestBuilder)super.e(resourceClass);
   }

   @Override
   public final k7.a_2 f(u6.l_2 setting) {
      return (GlideRequestBuilder)super.f(setting);
   }

   @Override
   public final k7.a_2 g(b7.j_2 setting) {
      return (GlideRequestBuilder)super.g(setting);
   }

   @Override
   public final k7.a_2 h(int resourceId) {
      return (GlideRequestBuilder)super.h(resourceId);
   }

   @Override
   public final k7.a_2 j(Drawable drawable) {
      return (GlideRequestBuilder)super.j(drawable);
   }

   @Override
   public final k7.a_2 m() {
      return (GlideRequestBuilder)super.m();
   }

   @Override
   public final k7.a_2 n() {
      return (GlideRequestBuilder)super.n();
   }

   @Override
   public final k7.a_2 o() {
      return (GlideRequestBuilder)super.o();
   }

   /**
    * In Glide, Integer.MIN_VALUE for both width and height asks for the source's original size
    * instead of a target size.
    */
   @Override
   public final k7.a_2 q() {
      return (GlideRequestBuilder)r(Integer.MIN_VALUE, Integer.MIN_VALUE);
   }

   @Override
   public final k7.a_2 r(int width, int height) {
      return (GlideRequestBuilder)super.r(width, height);
   }

   @Override
   public final k7.a_2 s(int resourceId) {
      return (GlideRequestBuilder)super.s(resourceId);
   }

   @Override
   public final k7.a_2 t(Drawable drawable) {
      return (GlideRequestBuilder)super.t(drawable);
   }

   @Override
   public final k7.a_2 u() {
      return (GlideRequestBuilder)super.u();
   }

   @Override
   public final k7.a_2 x(r6.g_2 option, Object value) {
      return (GlideRequestBuilder)super.x(option, value);
   }

   @Override
   public final k7.a_2 y(r6.f_2 key) {
      return (GlideRequestBuilder)super.y(key);
   }

   @Override
   public final k7.a_2 z() {
      return (GlideRequestBuilder)super.z();
   }
}
