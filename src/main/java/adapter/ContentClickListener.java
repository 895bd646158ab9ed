/*
 * Click handler for an event row: when the adapter has a text callback set, it reads the row's
 * device name and content text and passes both to that callback. With no callback set, a click
 * does nothing.
 */
package adapter;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class ContentClickListener implements View.OnClickListener {
   public final SpEventAdapter adapter;
   public final SpEventAdapter.EventViewHolder holder;

   public ContentClickListener(SpEventAdapter adapter, SpEventAdapter.EventViewHolder holder) {
      this.adapter = adapter;
      this.holder = holder;
   }

   @Override
   public final void onClick(View view) {
      SpEventAdapter adapter = this.adapter;
      SpEventAdapter.EventViewHolder holder = this.holder;
      Intrinsics.checkNotNullParameter(adapter, "this$0");
      Intrinsics.checkNotNullParameter(holder, "$holder");
      // The callback is read from the adapter on every click, so a callback registered after this
      // listener was created still receives clicks.
      SpEventAdapter.TextCallback callback = adapter.listener;
      if (callback != null) {
         String deviceName = holder.deviceNameView.getText().toString();
         CharSequence content = holder.getContentView().getText();
         // The content goes on as the view's CharSequence, keeping any styling, while the device
         // name is turned into a plain String.
         Intrinsics.checkNotNullExpressionValue(content, "holder.tvContent.text");
         callback.onResult(content, deviceName);
      }

   }
}
