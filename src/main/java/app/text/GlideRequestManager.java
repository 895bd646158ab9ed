package app.text;

import android.content.Context;

/**
 * Makes every builder this manager creates a GlideRequestBuilder, which the casts in the overrides
 * below depend on.
 */
public final class GlideRequestManager extends com.bumptech.glide.i_2 {
   public GlideRequestManager(com.bumptech.glide.c glide, h7.f_2 lifecycle, h7.j_2 requestManagerTreeNode, Context context) {
      super(glide, lifecycle, requestManagerTreeNode, context);
   }

   @Override
   public final com.bumptech.glide.h_2 k(Class resourceClass) {
      return new GlideRequestBuilder<>(this.a, this, resourceClass, this.b);
   }

   @Override
   public final com.bumptech.glide.h_2 l() {
      return (GlideRequestBuilder)super.l();
   }

   @Override
   public final com.bumptech.glide.h_2 m() {
      return (GlideRequestBuilder)super.m();
   }

   @Override
   public final com.bumptech.glide.h_2 n() {
      return (GlideRequestBuilder)super.n();
   }

   @Override
   public final com.bumptech.glide.h_2 p(Integer resourceId) {
      return (GlideRequestBuilder)super.p(resourceId);
   }

   @Override
   public final com.bumptech.glide.h_2 q(String string) {
      return (GlideRequestBuilder)super.q(string);
   }

   /**
    * Options of any other class are copied into a new GlideRequestOptions, so the stored options
    * are always of that subtype.
    */
   @Override
   public final void t(k7.e_2 requestOptions) {
      if (requestOptions instanceof GlideRequestOptions) {
         super.t(requestOptions);
      } else {
         super.t(new GlideRequestOptions().a(requestOptions));
      }

   }
}
