/*
 * Glide request options subclass whose overrides mostly delegate to the superclass and cast the
 * result to GlideRequestOptions, so chained option calls keep this type. GlideRequestManager.t
 * converts options of other classes into this class through a. Each cast throws ClassCastException
 * if the superclass returns an object of another class.
 */
package app.text;

import android.graphics.drawable.Drawable;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequestOptions extends RequestOptions {
   @Override
   public final BaseRequestOptions A(BitmapTransformation transformation) {
      // Delegates to D with true and casts the result, in the same way as A in
      // GlideRequestBuilder.
      return (GlideRequestOptions)D(transformation, true);
   }

   @Override
   public final BaseRequestOptions E() {
      return (GlideRequestOptions)super.E();
   }

   @Override
   public final GlideRequestOptions a(BaseRequestOptions<?> options) {
      // This is the one override declaring GlideRequestOptions as its return type, so
      // GlideRequestManager.t passes its result on without a further cast.
      return (GlideRequestOptions)super.a(options);
   }

   @Override
   public final BaseRequestOptions b() {
      return (GlideRequestOptions)super.b();
   }

   @Override
   public final Object clone() {
      // clone returns super.d_5 cast to this type, the same path as the d_5 override below.
      return (GlideRequestOptions)super.d_5();
   }

   @Override
   public final BaseRequestOptions d_5() {
      return (GlideRequestOptions)super.d_5();
   }

   @Override
   public final BaseRequestOptions e(Class resourceClass) {
      return (GlideRequestOptions)super.e(resourceClass);
   }

   @Override
   public final BaseRequestOptions f(DiskCacheStrategy setting) {
      return (GlideRequestOptions)super.f(setting);
   }

   @Override
   public final BaseRequestOptions g(DownsampleStrategy setting) {
      return (GlideRequestOptions)super.g(setting);
   }

   @Override
   public final BaseRequestOptions h(int resourceId) {
      return (GlideRequestOptions)super.h(resourceId);
   }

   @Override
   public final BaseRequestOptions j(Drawable drawable) {
      return (GlideRequestOptions)super.j(drawable);
   }

   @Override
   public final BaseRequestOptions l() {
      // Sets the inherited flag t directly and returns this instance without calling the
      // superclass.
      t = true;
      return this;
   }

   @Override
   public final BaseRequestOptions m() {
      return (GlideRequestOptions)super.m();
   }

   @Override
   public final BaseRequestOptions n() {
      return (GlideRequestOptions)super.n();
   }

   @Override
   public final BaseRequestOptions o() {
      return (GlideRequestOptions)super.o();
   }

   @Override
   public final BaseRequestOptions r(int width, int height) {
      return (GlideRequestOptions)super.r(width, height);
   }

   @Override
   public final BaseRequestOptions s(int resourceId) {
      return (GlideRequestOptions)super.s(resourceId);
   }

   @Override
   public final BaseRequestOptions t(Drawable drawable) {
      return (GlideRequestOptions)super.t(drawable);
   }

   @Override
   public final BaseRequestOptions u() {
      return (GlideRequestOptions)super.u();
   }

   @Override
   public final BaseRequestOptions x(Option option, Object value) {
      return (GlideRequestOptions)super.x(option, value);
   }

   @Override
   public final BaseRequestOptions y(Key key) {
      return (GlideRequestOptions)super.y(key);
   }

   @Override
   public final BaseRequestOptions z() {
      return (GlideRequestOptions)super.z();
   }
}
