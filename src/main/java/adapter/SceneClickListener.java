/*
 * Handles a click on one smart-scene row as a one-argument Kotlin function. SmartSceneAdapter
 * creates one on each bind with itself, the row's holder and the scene bound to it, and hands it
 * to ClickBinder.setOnClick on the row view.
 */
package adapter;

import com.lorrotor.homgar.api.http.response.SmartSceneQueryResponse;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class SceneClickListener extends Lambda implements Function1 {
   public final SmartSceneAdapter adapter;
   public final SmartSceneAdapter.SceneViewHolder holder;
   public final SmartSceneQueryResponse response;

   public SceneClickListener(SmartSceneAdapter adapter, SmartSceneAdapter.SceneViewHolder holder, SmartSceneQueryResponse response) {
      super(1);
      this.adapter = adapter;
      this.holder = holder;
      this.response = response;
   }

   @Override
   public final Object invoke(Object view) {
      int size = this.adapter.filteredScenes.size();
      // 条目在列表中的位置
      int position = this.holder.getAbsoluteAdapterPosition();
      boolean inRange = false;
      // getAbsoluteAdapterPosition gives -1 (RecyclerView.NO_POSITION) for a row that is no longer
      // bound, so such clicks, and positions past filteredScenes' end, are dropped. The listener
      // gets the captured scene, not one looked up by position.
      if (position >= 0 && position < size) {
         inRange = true;
      }

      if (inRange) {
         SmartSceneAdapter.SceneActionListener listener = this.adapter.listener;
         if (listener != null) {
            this.holder.getAbsoluteAdapterPosition();
            listener.onItemClicked(this.response);
         }
      }

      return Unit.INSTANCE;
   }
}
