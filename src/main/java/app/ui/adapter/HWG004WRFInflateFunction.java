/*
 * Inflates a layout resource into a row view for a RecyclerView, through a one-argument function
 * object that holds the inflater and the target parent.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HWG004WRFInflateFunction extends Lambda<View> implements Function1<Integer, View> {
   public final LayoutInflater inflater;
   public final ViewGroup parent;

   public HWG004WRFInflateFunction(LayoutInflater inflater, RecyclerView parent) {
      super(1);
      this.inflater = inflater;
      this.parent = parent;
   }

   @Override
   public View invoke(Integer layoutId) {
      // The boxed entry point unboxes the layout id and delegates, so both invoke forms inflate
      // the same way.
      return this.invoke(((Number)layoutId).intValue());
   }

   public final View invoke(int layoutId) {
      // Passing false keeps the view detached: the parent only supplies layout params, and the
      // RecyclerView adds the row itself.
      View view = this.inflater.inflate(layoutId, this.parent, false);
      return view;
   }
}
