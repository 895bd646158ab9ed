/*
 * Glide request manager that makes every builder it creates a GlideRequestBuilder and every
 * options object it stores a GlideRequestOptions. k builds the builder from the inherited a and b
 * fields. The casts in the other builder-returning overrides succeed only when the superclass
 * returns such a builder.
 */
package app.text;

import android.content.Context;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequestManager extends RequestManager {
   public GlideRequestManager(com.bumptech.glide.c glide, Lifecycle lifecycle, RequestManagerTreeNode requestManagerTreeNode, Context context) {
      super(glide, lifecycle, requestManagerTreeNode, context);
   }

   @Override
   public final RequestBuilder k(Class resourceClass) {
      return new GlideRequestBuilder<>(this.a, this, resourceClass, this.b);
   }

   @Override
   public final RequestBuilder l() {
      return (GlideRequestBuilder)super.l();
   }

   @Override
   public final RequestBuilder m() {
      return (GlideRequestBuilder)super.m();
   }

   @Override
   public final RequestBuilder n() {
      return (GlideRequestBuilder)super.n();
   }

   @Override
   public final RequestBuilder p(Integer resourceId) {
      return (GlideRequestBuilder)super.p(resourceId);
   }

   @Override
   public final RequestBuilder q(String string) {
      return (GlideRequestBuilder)super.q(string);
   }

   @Override
   public final void t(RequestOptions requestOptions) {
      // Options of another class are applied onto a fresh GlideRequestOptions through its a
      // override, so super.t always receives a GlideRequestOptions.
      if (requestOptions instanceof GlideRequestOptions) {
         super.t(requestOptions);
      } else {
         super.t(new GlideRequestOptions().a(requestOptions));
      }

   }
}
