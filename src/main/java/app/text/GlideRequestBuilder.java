/*
 * Glide request builder subclass. Most overrides call the superclass method and cast the result
 * back to GlideRequestBuilder, so a chain of calls keeps this type. Some overrides instead set
 * inherited fields directly, and some delegate to a superclass method other than the one they
 * override. Each cast throws ClassCastException unless the superclass returns this class, so
 * changes must keep returning such a builder. GlideRequestManager.k creates the instances.
 */
package app.text;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public final class GlideRequestBuilder<TranscodeType> extends RequestBuilder {
   public GlideRequestBuilder(com.bumptech.glide.c glide, RequestManager requestManager, Class modelClass, Context context) {
      super(glide, requestManager, modelClass, context);
   }

   @Override
   public final BaseRequestOptions A(BitmapTransformation transformation) {
      // Delegates to D with true and casts the result to this builder type.
      return (GlideRequestBuilder)D(transformation, true);
   }

   @Override
   public final RequestBuilder L(File file) {
      // L, N and O store the given model in F, set H and return this builder; unlike the other
      // overrides they never call the superclass.
      F = file;
      H = true;
      return this;
   }

   @Override
   public final RequestBuilder N(String string) {
      F = string;
      H = true;
      return this;
   }

   @Override
   public final RequestBuilder O(p6.a_2 model) {
      F = model;
      H = true;
      return this;
   }

   @Override
   public final BaseRequestOptions E() {
      return (GlideRequestBuilder)super.E();
   }

   @Override
   public final RequestBuilder F(RequestListener listener) {
      // Registers the listener through super.F, then returns this builder rather than the
      // superclass's return value.
      super.F(listener);
      return this;
   }

   @Override
   public final RequestBuilder G_2(BaseRequestOptions options) {
      return (GlideRequestBuilder)super.G_2(options);
   }

   @Override
   public final RequestBuilder H_2() {
      return (GlideRequestBuilder)super.H_2();
   }

   @Override
   public final RequestBuilder M(Integer resourceId) {
      return (GlideRequestBuilder)super.M(resourceId);
   }

   @Override
   public final BaseRequestOptions a(BaseRequestOptions options) {
      // a calls super.G_2, not super.a, so it returns what G_2 above returns.
      return (GlideRequestBuilder)super.G_2(options);
   }

   @Override
   public final BaseRequestOptions c() {
      return (GlideRequestBuilder)super.c();
   }

   @Override
   public final Object clone() {
      // clone and d_5 both return super.H_2, the same result H_2 yields.
      return (GlideRequestBuilder)super.H_2();
   }

   @Override
   public final BaseRequestOptions d_5() {
      return (GlideRequestBuilder)super.H_2();
   }

   @Override
   public final BaseRequestOptions e(Class resourceClass) {
      return (GlideRequestBuilder)super.e(resourceClass);
   }

   @Override
   public final BaseRequestOptions f(DiskCacheStrategy setting) {
      return (GlideRequestBuilder)super.f(setting);
   }

   @Override
   public final BaseRequestOptions g(DownsampleStrategy setting) {
      return (GlideRequestBuilder)super.g(setting);
   }

   @Override
   public final BaseRequestOptions h(int resourceId) {
      return (GlideRequestBuilder)super.h(resourceId);
   }

   @Override
   public final BaseRequestOptions j(Drawable drawable) {
      return (GlideRequestBuilder)super.j(drawable);
   }

   @Override
   public final BaseRequestOptions m() {
      return (GlideRequestBuilder)super.m();
   }

   @Override
   public final BaseRequestOptions n() {
      return (GlideRequestBuilder)super.n();
   }

   @Override
   public final BaseRequestOptions o() {
      return (GlideRequestBuilder)super.o();
   }

   @Override
   public final BaseRequestOptions q() {
      // q passes Integer.MIN_VALUE as both width and height to this class's r, which casts
      // super.r's result.
      return (GlideRequestBuilder)r(Integer.MIN_VALUE, Integer.MIN_VALUE);
   }

   @Override
   public final BaseRequestOptions r(int width, int height) {
      return (GlideRequestBuilder)super.r(width, height);
   }

   @Override
   public final BaseRequestOptions s(int resourceId) {
      return (GlideRequestBuilder)super.s(resourceId);
   }

   @Override
   public final BaseRequestOptions t(Drawable drawable) {
      return (GlideRequestBuilder)super.t(drawable);
   }

   @Override
   public final BaseRequestOptions u() {
      return (GlideRequestBuilder)super.u();
   }

   @Override
   public final BaseRequestOptions x(Option option, Object value) {
      return (GlideRequestBuilder)super.x(option, value);
   }

   @Override
   public final BaseRequestOptions y(Key key) {
      return (GlideRequestBuilder)super.y(key);
   }

   @Override
   public final BaseRequestOptions z() {
      return (GlideRequestBuilder)super.z();
   }
}
